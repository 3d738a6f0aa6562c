package com.evlarix.kdsmart.kdxs;

/**
 * The entries of a work package zip, one per section. An entry is found by the end of its name,
 * so each filename starts with '/' and is written below the package's root folder, e.g.
 * "Trial1/plots.json". No filename ends with another one. Every entry but DB_VERSION is JSON;
 * DB_VERSION is text whose first line is the database version.
 */
public enum EntryKey {
	TRIAL_INFO("/trialInfo.json"),
	TAGS("/tags.json"),
	TRAITS("/traits.json"),
	TRAIT_INSTANCES("/traitInstances.json"),
	PLOTS("/plots.json"),
	PLOT_ATTRIBUTE_VALUES("/plotAttributeValues.json"),
	SPECIMENS("/specimens.json"),
	SAMPLES("/samples.json"),
	TRAIT_BUNDLES("/traitBundles.json"),
	TAG_BUNDLES("/tagBundles.json"),
	DB_VERSION("/databaseVersion.txt");

	public final String filename;

	EntryKey(String filename) {
		this.filename = filename;
	}
}
