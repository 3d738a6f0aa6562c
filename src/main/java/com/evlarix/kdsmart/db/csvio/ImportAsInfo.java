package com.evlarix.kdsmart.db.csvio;

import com.evlarix.kdsmart.db.csvio.ImportAsHeading.ImportAs;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values of one data line for the headings that ParsedHeadingInfo does not leave in the
 * consumer's column map: every heading whose ImportAs has an implClass, and the specimen count.
 * Entries keep the heading order.
 */
public class ImportAsInfo {

	public ImportAsHeading specimenCountImportAsHeading;

	public final Map<ImportAsHeading, String> valueByIasHeading = new LinkedHashMap<ImportAsHeading, String>();

	public ImportAsInfo() {
	}

	public void addImportAsHeading(ImportAsHeading importAsHeading, String value) {
		valueByIasHeading.put(importAsHeading, value);
	}

	/**
	 * Returns the value of the first heading chosen as importAs, or null when no heading was.
	 */
	public String getValue(ImportAs importAs) {
		for (Map.Entry<ImportAsHeading, String> entry : valueByIasHeading.entrySet()) {
			if (entry.getKey().importAsChosen == importAs) {
				return entry.getValue();
			}
		}
		return null;
	}
}
