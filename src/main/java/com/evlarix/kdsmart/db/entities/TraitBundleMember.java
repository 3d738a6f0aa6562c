package com.evlarix.kdsmart.db.entities;

import com.j256.ormlite.table.DatabaseTable;

/**
 * Stored in the TraitBundleMember table; the item id is the TraitId.
 */
@DatabaseTable(tableName = "TraitBundleMember")
public class TraitBundleMember extends AbstractBundleMember {
}
