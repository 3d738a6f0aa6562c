/*
 * Maps one row of the link table between bundles and items, holding the generated link id and the
 * item id and bundle id it joins. Equality and hashing use only the item and bundle id pair and
 * ignore the link id, so two rows linking the same item to the same bundle compare equal.
 */
package com.evlarix.kdsmart.db.entities;

import com.j256.ormlite.field.DatabaseField;

abstract public class AbstractBundleMember {

	public static final String COLNAME_ITEM_ID = "ItemId";
	public static final String COLNAME_BUNDLE_ID = "BundleId";
	public static final String COLNAME_BUNDLE_MEMBER_ID = "BundleMemberId";
	
	@DatabaseField(columnName=COLNAME_BUNDLE_MEMBER_ID, canBeNull=false, generatedId=true)
	private int bundleMemberId;

	@DatabaseField(columnName=COLNAME_ITEM_ID, canBeNull=false)
	private int itemId;
	
	@DatabaseField(columnName=COLNAME_BUNDLE_ID,canBeNull=false)
	private int bundleId;

	@Override
	public int hashCode() {
		// For example, item 2 in bundle 5 hashes to 2*13+5 = 31.
		return Integer.valueOf(itemId).hashCode() * 13 +
				Integer.valueOf(bundleId).hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o==this) return true;
		if (! (o instanceof AbstractBundleMember)) {
			return false;
		}
		AbstractBundleMember other = (AbstractBundleMember) o;
		return itemId==other.itemId && bundleId==other.bundleId;
	}
	
	public void setItemId(int v) {
		itemId = v;
	}
	public int getItemId() {
		return itemId;
	}
	
	public void setBundleId(int v) {
		bundleId = v;
	}
	public int getBundleId() {
		return bundleId;
	}
	
	public int getBundleMemberId() {
		return bundleMemberId;
	}
	
	public AbstractBundleMember() {} // Ormlite needs it

}
