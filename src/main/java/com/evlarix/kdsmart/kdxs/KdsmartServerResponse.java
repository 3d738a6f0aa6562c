package com.evlarix.kdsmart.kdxs;

import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.Trial;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The JSON reply of the exchange server. Keys are the field names, and null fields are left out
 * of the JSON, so each reply carries only what its request produced.
 */
public class KdsmartServerResponse {

	/** This device's database version and KDSmart version code. */
	public int databaseVersion;
	public int kdsmartVersion;

	/** Mutable, because a file import adds the imported trial's info to it. */
	public List<TrialInfo> trialInfos = new ArrayList<>();

	public List<String> warnings;

	/** The 4-digit lockdown code, or null when the device is not locked. */
	public String lockdownMode;

	public List<Trait> traits;
	public List<Tag> tags;

	/** Bundle name to its members; the trait and tag maps have the shape a work package uses. */
	public Map<String,List<Trait>> traitBundles;
	public Map<String,List<Tag>> tagBundles;
	public Map<String,List<Trial>> trialBundles;

	/** Ids removed by a delete request. Ids that were refused are explained in warnings. */
	public List<Integer> deletedIds;

	public KdsmartServerResponse() {
	}
}
