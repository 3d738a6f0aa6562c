package com.evlarix.kdsmart.db.entities;

import com.j256.ormlite.table.DatabaseTable;

/**
 * Stored in the TagBundleMember table; the item id is the TagId.
 */
@DatabaseTable(tableName = "TagBundleMember")
public class TagBundleMember extends AbstractBundleMember {
}
