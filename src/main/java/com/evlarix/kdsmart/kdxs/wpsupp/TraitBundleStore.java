/*
 * Merges incoming trait bundles, keyed by bundle name, into the database, matching traits by exact
 * trait name. The constructor loads all bundles and all traits, and only it fills those maps. A
 * bundle not found in the map is created with the matching database traits. An existing bundle
 * only gains the traits whose names it does not already hold, again as the database's own trait
 * objects.
 */
package com.evlarix.kdsmart.kdxs.wpsupp;

import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitBundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TraitBundleStore {
	
	final KDSmartDatabase database;
	
	Map<String,TraitBundle> traitBundleByTraitBundleNameMap = new HashMap<>();
	Map<String,Trait> traitByTraitNameMap = new HashMap<>();
	
	public TraitBundleStore(final KDSmartDatabase database) throws IOException {
		this.database = database;
		
		for (TraitBundle b : database.getTraitBundles(null)) {
			traitBundleByTraitBundleNameMap.put(b.getBundleName(), b);
		}
		
		List<Trait> traits = database.getTraits();
		for (Trait t : traits) {
			traitByTraitNameMap.put(t.getTraitName(), t);
		}
	}

	public void addNewTraitBundlesOrTraitsInBundleOutsideBatch(Map<String, List<Trait>> tByTraitBundle) throws IOException {
		addNewTraitBundlesOrTraitsInBundle(tByTraitBundle, false);
	}
	
	public void addNewTraitBundlesOrTraitsInBundle(Map<String, List<Trait>> tByTraitBundle) throws IOException {
		addNewTraitBundlesOrTraitsInBundle(tByTraitBundle, true);
	}
	
	/**
	 * needBatch only chooses between addTraitBundle and addTraitBundleWithoutBatch for a new
	 * bundle; the existing-bundle path calls addTraitsToBundle either way, and makes no call when
	 * no trait is new.
	 */
	private void addNewTraitBundlesOrTraitsInBundle(Map<String, List<Trait>> tByTraitBundle, boolean needBatch) throws IOException {
		for (String bundleName : tByTraitBundle.keySet()) {
			TraitBundle traitBundle = traitBundleByTraitBundleNameMap.get(bundleName);
			if (traitBundle == null) {
				List<Trait> traits = tByTraitBundle.get(bundleName);
				List<Trait> eqviDbTraits = getDbTraitsFromTraitList(traits);
				if (needBatch) {
					database.addTraitBundle(bundleName, eqviDbTraits);
				} else {
					database.addTraitBundleWithoutBatch(bundleName, eqviDbTraits);
				}
			} 
			else {
				// Names are compared rather than Trait objects, because incoming traits need not
				// be the same instances as the bundle's members.
				List<String> traitsInDbNames = new ArrayList<>();
				for (Trait t : traitBundle.getMembers()) {
					traitsInDbNames.add(t.getTraitName());
				}
				List<Trait> incomingTraits = tByTraitBundle.get(bundleName);
				List<Trait> addToBundle = checkTraitsAreSame(traitsInDbNames, incomingTraits);
				if (!addToBundle.isEmpty()) {
					List<Trait> eqviDbTraits = getDbTraitsFromTraitList(addToBundle);
					database.addTraitsToBundle(eqviDbTraits, traitBundle);
				}
			}
		}
	}

	/**
	 * Traits missing from the loaded map are left out rather than created, so the returned list
	 * can be shorter than the input, or empty.
	 */
	private List<Trait> getDbTraitsFromTraitList(List<Trait> wpTraits) {
		List<Trait> ts = new ArrayList<>();
		for (Trait t : wpTraits) {
			Trait dbTrait = traitByTraitNameMap.get(t.getTraitName());
			if (dbTrait != null) {
				ts.add(dbTrait);
			}
		}
		return ts;
	}

	/**
	 * Works as a name-based difference: members [Height, Yield] with incoming [Yield, Colour] give
	 * [Colour]. The member-name list is searched once for each incoming trait.
	 */
	private List<Trait> checkTraitsAreSame(List<String> dbTraitNames, List<Trait> incomingTraits) {
		List<Trait> addToBundleTraits = new ArrayList<>();
		for (Trait t : incomingTraits) {
			if (! dbTraitNames.contains(t.getTraitName())) {
				addToBundleTraits.add(t);
			}
		}
		return addToBundleTraits;
	}

}
