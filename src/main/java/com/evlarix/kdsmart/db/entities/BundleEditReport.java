/*
 * Holds the outcome of one bundle edit: the bundle, the items added, the items removed, and
 * whether the edit created the bundle. getTotalChanged adds the two list sizes, so neither list
 * may be null.
 */
package com.evlarix.kdsmart.db.entities;

import java.util.List;

/**
 * Report of what happened when changing the contents of a bundle.
 */
public class BundleEditReport<B extends AbstractBundle<?>,I> {

	private final B bundle;
	private final List<I> added;
	private final List<I> removed;
	private final boolean bundleCreated;
	
	public B getBundle() {
		return bundle;
	}
	
	public List<I> getAdded() {
		return added;
	}
	
	public List<I> getRemoved() {
		return removed;
	}
	
	public int getTotalChanged() {
		return added.size() + removed.size();
	}
	
	public boolean newBundleCreated() {
		return bundleCreated;
	}
	
	public BundleEditReport(B bundle,
			List<I> added,
			List<I> removed,
			boolean bundleCreated) {
		this.bundle = bundle;
		this.added = added;
		this.removed = removed;
		this.bundleCreated = bundleCreated;
	}
}
