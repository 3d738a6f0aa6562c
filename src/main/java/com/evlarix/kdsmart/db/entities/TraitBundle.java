package com.evlarix.kdsmart.db.entities;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A named set of Traits, stored in the TraitBundle table with its members in TraitBundleMember.
 */
@DatabaseTable(tableName = "TraitBundle")
public class TraitBundle extends AbstractBundle<Trait> {
}
