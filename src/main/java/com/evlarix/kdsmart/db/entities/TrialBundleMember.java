/*
 * Stores bundle members in the ORMLite table "TrialBundleMember", adding nothing to
 * AbstractBundleMember.
 */
package com.evlarix.kdsmart.db.entities;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TrialBundleMember")
public class TrialBundleMember extends AbstractBundleMember {
}
