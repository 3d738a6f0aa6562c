/*
 * Defines a named, database-mapped set of members of type T, keyed by a generated integer id, with
 * a name column that must be unique. The member set is transient: package code fills it in after
 * loading, and other callers only get a read-only view of it. Equality and hashing use only the id
 * and the exact class, while ordering compares names, so two unsaved bundles that both hold id 0
 * count as equal.
 */
package com.evlarix.kdsmart.db.entities;

import com.j256.ormlite.field.DatabaseField;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

abstract public class AbstractBundle<T> implements Comparable<AbstractBundle<T>> {

	public static final String COLNAME_BUNDLE_NAME = "BundleName";
	public static final String COLNAME_BUNDLE_ID = "BundleId";
	
	@Override
	public String toString() {
		return bundleName;
	}

	/**
	 * Marks a bundle built in memory from every item rather than loaded from a row. Because the
	 * value is below zero, isBundlePersisted reports false for it.
	 */
	public static final int ALL_ITEMS_BUNDLE_ID = Integer.MIN_VALUE;
	
	@DatabaseField(columnName=COLNAME_BUNDLE_ID, canBeNull=false, generatedId=true)
	int bundleId;

	@DatabaseField(columnName=COLNAME_BUNDLE_NAME, canBeNull=false, unique=true)
	String bundleName;
	
	public int getBundleId() {
		return bundleId;
	}
	
	public boolean isAllItemsBundle() {
		return ALL_ITEMS_BUNDLE_ID == bundleId;
	}
	
	public boolean isBundlePersisted() {
		return 0 < bundleId;
	}
	
	private transient Set<T> members = new HashSet<>();

	public Set<T> getMembers() {
		return Collections.unmodifiableSet(members);
	}
	
	void setMembers(Set<T> members) {
		this.members = members;
	}
	
	boolean addMember(T member) {
		return members.add(member);
	}
	
	boolean removeMember(T member) {
		return members.remove(member);
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (! (o instanceof AbstractBundle<?>)) return false;
		if (! getClass().equals(o.getClass())) return false;
		
		AbstractBundle<?> that = (AbstractBundle<?>) o;
		
		return this.bundleId == that.bundleId;
	}
	
	@Override
	public int hashCode() {
		return Integer.valueOf(bundleId).hashCode();
	}
	
	public AbstractBundle() {
	}

	public void setBundleId(int bundleId) {
		this.bundleId = bundleId;
	}
	
	public String getBundleName() {
		return bundleName;
	}

	public void setBundleName(String bundleName) {
		this.bundleName = bundleName;
	}

	@Override
	public int compareTo(AbstractBundle<T> o) {
		// Throws NullPointerException if either bundle has no name yet.
		return this.bundleName.compareTo(o.bundleName);
	}

}
