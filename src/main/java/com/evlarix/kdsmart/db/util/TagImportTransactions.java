/*
 * Holds a tag import's results: a skipped count, the tags to add, and warning messages, all in
 * public fields.
 */
package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.entities.Tag;

import java.util.ArrayList;
import java.util.List;

public class TagImportTransactions {
	
	public int nSkipped = 0;
	public final List<Tag> tagsToBeAdded = new ArrayList<Tag>();
	public final List<String> warnings = new ArrayList<String>();
	
	public TagImportTransactions() {
	}
	
}
