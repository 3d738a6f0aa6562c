/*
 * Keeps database tags keyed by lower-cased label and creates any that are missing, so tag labels
 * on imported plots or specimens resolve to database tags whatever their letter case. Every path
 * that creates a tag also records it in the map, so later lookups through the same store find it
 * instead of adding it again.
 */
package com.evlarix.kdsmart.kdxs.wpsupp;

import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.kdxs.WorkPackageImportHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagStore {

	final Map<String,Tag> dbTagByLabel = new HashMap<>();
	
	List<Tag> newTags = new ArrayList<>();
	
	final KDSmartDatabase kdsdb;

	public TagStore(final KDSmartDatabase db) throws IOException {
		kdsdb = db;
		for (Tag tag : kdsdb.getAllTags()) {
			dbTagByLabel.put(tag.getLabel().toLowerCase(), tag);
		}
	}

	/**
	 * Labels match case-insensitively, so "Dry" and "dry" on one item resolve to the same tag and
	 * it appears twice in the result; an unknown label is created with its exact incoming
	 * spelling.
	 */
	public List<Tag> collectOrCreateNewDbTags(PlotOrSpecimen in) throws IOException {
		List<Tag> tags = new ArrayList<>();
		for (String label : in.getTagLabels()) {
			Tag tag = dbTagByLabel.get( label.toLowerCase());
			if (tag == null) {
				tag = addNewTag(label);
			}
			tags.add(tag);
		}
		return tags;
	}
	
	/**
	 * Add copies of the tags to the database.
	 * They keep the labels and descriptions from the import work package.
	 * 
	 * @param importHelper
	 * @param importTags
	 * @return the added tags
	 * @throws IOException
	 */
	public List<Tag> addTagsToDatabase(WorkPackageImportHelper importHelper, List<Tag> importTags) throws IOException {
		List<Tag> tagsToAdd = new ArrayList<>();
		for (Tag importTag : importTags) {

			Tag tag = new Tag();
			tag.setLabel(importTag.getLabel());
			tag.setDescription(importTag.getDescription());
			tag.setDateChangedInKDS(importTag.getDateChangedInKDS());

			tagsToAdd.add(tag);
		}
		importHelper.bulkAddTags(tagsToAdd);
		
		// The tags are registered only after bulkAddTags returns, so if it throws, the map is left
		// unchanged.
		for (Tag tag : tagsToAdd) {
			dbTagByLabel.put(tag.getLabel().toLowerCase(), tag);
		}
		return tagsToAdd;
	}
	
	
	public Tag addNewTag(String label) throws IOException {
		Tag tag = new Tag();
		tag.setLabel(label);
		tag.setDescription("");
		
		kdsdb.addOrSaveTag(tag);
		
		dbTagByLabel.put(tag.getLabel().toLowerCase(), tag);
		return tag;
	}

	public Tag getDbTagByLabel(String label) {
		return dbTagByLabel.get(label.toLowerCase());
	}

}
