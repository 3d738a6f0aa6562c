package com.evlarix.kdsmart.db.entities;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A named set of Tags, stored in the TagBundle table with its members in TagBundleMember.
 */
@DatabaseTable(tableName = "TagBundle")
public class TagBundle extends AbstractBundle<Tag> {
}
