package com.evlarix.kdsmart.kdxs.wpsupp;

import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialBundle;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bundle and trial names are matched ignoring case, using lower-cased keys.
 */
public class TrialBundleStore {
	
	final KDSmartDatabase database;

	Map<String,TrialBundle> bundleByName = new HashMap<>();
	Map<String,Trial> trialByName = new HashMap<>();

	public TrialBundleStore(final KDSmartDatabase database) throws IOException {
		this.database = database;
		for (TrialBundle tb : database.getTrialBundles(null)) {
			bundleByName.put(tb.getBundleName().toLowerCase(), tb);
		}
		List<Trial> trials = database.getTrials();
		for (Trial t : trials) {
			trialByName.put(t.getTrialName().toLowerCase(), t);
		}
	}

	// if the bundle is new, add the trial to it
	// elsif trial name is same as a bundle member, add to the bundle
	// else skip the trial
	public void addNewTrialBundlesOrTrialsInBundle(Map<String,Trial> incomingTrialBundleMap) throws IOException {
		for (String bundleName : incomingTrialBundleMap.keySet()) {
			TrialBundle trialBundle = bundleByName.get(bundleName.toLowerCase());
			if (trialBundle == null) {
				Trial trial = incomingTrialBundleMap.get(bundleName);
				
				// check if trial with same name exists
				Trial dbTrialFromTrialName  = getDbTrialFromTrialList(trial);
				if (dbTrialFromTrialName != null) {
					// trial exists in db create bundle with db trial
					trial = dbTrialFromTrialName;
				}
				// The database is checked by exact name because bundleByName is not updated when
				// bundles are added.
				TrialBundle bundle = database.getTrialBundleByName(bundleName);
				if (bundle != null) {
					database.addTrialsToBundle(Arrays.asList(trial), bundle);
				}
				else {
					bundle = database.addTrialBundle(bundleName, Arrays.asList(trial));
				}
			} 
			else {
				Trial trial = incomingTrialBundleMap.get(bundleName);
				String trialName = trial.getTrialName();
				boolean found = false;
				for (Trial t : trialBundle.getMembers()) {
					if (trialName.equalsIgnoreCase(t.getTrialName())) {
						found = true;
						break;
					}
				}
				// Only a trial whose name already matches a bundle member is added; any other
				// trial is skipped.
				if (found) {
					// add trial to the bundle
					Trial eqviDbTrial = getDbTrialFromTrialList(trial);
					database.addTrialsToBundle(Arrays.asList(eqviDbTrial), trialBundle);
				}
			}
		}
	}

	private Trial getDbTrialFromTrialList(Trial wpTrial) {
		return  trialByName.get(wpTrial.getTrialName().toLowerCase()); 
	}

}
