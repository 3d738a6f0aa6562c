/*
 * Merges incoming tag bundles, given as a map from bundle name to tags, into the database. The
 * constructor loads every bundle by name and every tag by label, and both maps are filled only
 * there. Each add call either creates a bundle that is not yet known or appends to one that is,
 * and in both cases it passes the database's own tag objects, matched by exact label.
 */
package com.evlarix.kdsmart.kdxs.wpsupp;

import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.TagBundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagBundleStore {

	final KDSmartDatabase database;
	
	Map<String,TagBundle> tagBundleByTagBundleNameMap = new HashMap<>();
	Map<String,Tag> tagByTagLabelMap = new HashMap<>();
	
	public TagBundleStore(final KDSmartDatabase database) throws IOException {
		this.database = database;
		
		for (TagBundle b : database.getTagBundles(null)) {
			tagBundleByTagBundleNameMap.put(b.getBundleName(), b);
		}
		
		List<Tag> tags = database.getAllTags();
		for (Tag t : tags) {
			tagByTagLabelMap.put(t.getLabel(), t);
		}
	}
	
	public void addNewTagBundlesOrTagsInBundleOutsideBatch(Map<String, List<Tag>> tByTagBundle) throws IOException {
		addNewTagBundlesOrTagsInBundle(tByTagBundle, false);
	}

	public void addNewTagBundlesOrTagsInBundle(Map<String, List<Tag>> tByTagBundle) throws IOException {
		addNewTagBundlesOrTagsInBundle(tByTagBundle, true);
	}

	/**
	 * useBatch only chooses between addTagBundle and addTagBundleOutsideBatch when a new bundle is
	 * created; tags added to an existing bundle go through addTagsToBundle either way.
	 */
	private void addNewTagBundlesOrTagsInBundle(Map<String, List<Tag>> tByTagBundle, boolean useBatch) throws IOException {
		for (String bundleName : tByTagBundle.keySet()) {
			TagBundle tagBundle = tagBundleByTagBundleNameMap.get(bundleName);
			if (tagBundle == null) {
				List<Tag> tags = tByTagBundle.get(bundleName);
				List<Tag> eqviDbTags = getDbTagsFromTagList(tags);
				if (useBatch) {
					database.addTagBundle(bundleName, eqviDbTags);
				} else {
					database.addTagBundleOutsideBatch(bundleName, eqviDbTags);
				}
			} 
			else {
				List<String> tagsInDbNames = new ArrayList<>();
				for (Tag t : tagBundle.getMembers()) {
					tagsInDbNames.add(t.getLabel());
				}
				List<Tag> incomingTags = tByTagBundle.get(bundleName);
				List<Tag> addToBundle = checkTagsAreSame(tagsInDbNames, incomingTags);
				if (!addToBundle.isEmpty()) {
					List<Tag> eqviDbTags = getDbTagsFromTagList(addToBundle);
					database.addTagsToBundle(eqviDbTags, tagBundle);
				}
			}
		}
	}

	/**
	 * Incoming tags whose label has no exact, case-sensitive match among the loaded tags are
	 * dropped, so a bundle can end up with fewer members than were passed in, or with none.
	 */
	private List<Tag> getDbTagsFromTagList(List<Tag> wpTags) {
		List<Tag> ts = new ArrayList<>();
		for (Tag t : wpTags) {
			Tag dbTag = tagByTagLabelMap.get(t.getLabel());
			if (dbTag != null) {
				ts.add(dbTag);
			}
		}
		return ts;
	}

	/**
	 * Returns the incoming tags whose label is not already a member: members [A, B] with incoming
	 * [B, C] give [C], and a repeated incoming label such as [C, C] stays repeated.
	 */
	private List<Tag> checkTagsAreSame(List<String> dbTagNames, List<Tag> incomingTags) {
		List<Tag> addToBundleTags = new ArrayList<>();
		for (Tag t : incomingTags) {
			if (! dbTagNames.contains(t.getLabel())) {
				addToBundleTags.add(t);
			}
		}
		return addToBundleTags;
	}

}
