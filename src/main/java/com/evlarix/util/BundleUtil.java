/*
 * Sorts trials into named groups for display. A group comes from a trial bundle or from one trial
 * field chosen by TrialGroupEnum. Both paths key a TreeMap with TrialGroupNameComparator, which
 * puts the all-trials bundle first and then the missing-value group. Every other group name sorts
 * alphabetically after those two.
 */
package com.evlarix.util;

import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.entities.AbstractBundle;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialBundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class BundleUtil {

	public static final String NO_ORGANISM = TrialGroupEnum.TRIAL_ORGANISM_TYPE
			.getMissingValueGroupName();
	public static final String NO_PLANTING_YEAR = TrialGroupEnum.TRIAL_PLANTING_DATE
			.getMissingValueGroupName();
	public static final String NO_TRIAL_TYPE = TrialGroupEnum.TRIAL_TYPE
			.getMissingValueGroupName();
	public static final String NO_KDDART_URL = TrialGroupEnum.TRIAL_KDDART_URL
			.getMissingValueGroupName();

	/**
	 * Orders bundles by their own compareTo, but a bundle named allBundlesName always sorts first.
	 * When compareTo returns 0 the result stays 0, even if the name matches.
	 */
	public static class AbstractBundleComparator implements Comparator<AbstractBundle<?>> {

		private final String allBundlesName;
		
		public AbstractBundleComparator(String allBundlesName) {
			this.allBundlesName = allBundlesName;
		}

		@Override
		public int compare(AbstractBundle<?> o1, AbstractBundle<?> o2) {
			int diff = o1.compareTo((AbstractBundle)o2);
			if (diff != 0 && allBundlesName != null) {

				if (allBundlesName.equals(o1.getBundleName()))
					diff = -1;
				else {
					if (allBundlesName.equals(o2.getBundleName()))
						diff = 1;
				}
			}
			return diff;

		}
	}
	
	/**
	 * Pins allTrialsBundleName first and the group's missing-value name second. Example with
	 * "All", "No Organism", "Wheat" and "Barley": All, No Organism, Barley, Wheat.
	 * allTrialsBundleName must not be null, since compare calls equals on each fixed name.
	 */
	public static class TrialGroupNameComparator implements Comparator<String> {
		
		private final String[] fixedNames;

		public TrialGroupNameComparator(String allTrialsBundleName, TrialGroupEnum tge) {
			this.fixedNames = new String[] { allTrialsBundleName, tge.getMissingValueGroupName() };
		}

		@Override
		public int compare(String o1, String o2) {
			int diff = o1.compareTo(o2);
			if (diff != 0) {
				// Checking both arguments against the first fixed name before the second keeps the
				// all-trials name ahead of the missing-value name.
				for (String fixed : fixedNames) {

					if (fixed.equals(o1)) {
						diff = -1;
						break;
					}
					if (fixed.equals(o2)) {
						diff = 1;
						break;
					}
				}
			}
			return diff;
		}
		
	}

	public static SortedMap<String, List<Trial>> getTrialBySearchSelection(KDSmartDatabase db,
			TrialGroupEnum trialGroupEnum, String allTrialsBundleName) throws IOException {
		//all Trials bundle is fixed on top - all other groups are sorted alphabetically
		Comparator<String> comparator = new TrialGroupNameComparator(allTrialsBundleName, trialGroupEnum);
		SortedMap<String, List<Trial>> result = new TreeMap<String, List<Trial>>(comparator);
		switch (trialGroupEnum) {
		case TRIAL_BUNDLE:
			// Each bundle's members are copied into a new list; a later bundle with the same name
			// replaces an earlier one.
			for (TrialBundle bundle : db.getTrialBundles(allTrialsBundleName)) {
				result.put(bundle.getBundleName(), new ArrayList<Trial>(bundle.getMembers()));
			}
			break;
		case TRIAL_TYPE:
		case TRIAL_ORGANISM_TYPE:
		case TRIAL_KDDART_URL:
		case TRIAL_PLANTING_DATE:
			// The field-based builder returns its own map, which replaces the empty one made
			// above.
			result = getTrialByTrialFieldSelection(db, trialGroupEnum, allTrialsBundleName);
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * A read failure is passed on to the caller.
	 */
	private static SortedMap<String, List<Trial>> getTrialByTrialFieldSelection(KDSmartDatabase db,
			TrialGroupEnum trialGroupEnum, String allTrialsBundleName) throws IOException {
		//all Trials bundle is fixed on top - all other groups are sorted alphabetically
		Comparator<String> comparator = new TrialGroupNameComparator(allTrialsBundleName, trialGroupEnum);
		SortedMap<String, List<Trial>> result = new TreeMap<String, List<Trial>>(comparator);
		List<Trial> allTrials = db.getTrials();
		String defaultGroupName = trialGroupEnum.getMissingValueGroupName();
		Set<String> allGroupNames = new HashSet<String>();
		// The first pass creates an empty list for each distinct group name, so every group is in
		// the map before any trial is added.
		for (Trial t : allTrials) {
			String groupName = trialGroupEnum.getGroupName(t, defaultGroupName);
			allGroupNames.add(groupName);
			result.put(groupName, new ArrayList<Trial>());
		}

		// The list from getTrials is stored under the all-trials name without copying here. It
		// replaces any field group whose name is the same. With no trials, this is the only entry
		// and its list is empty.
		result.put(allTrialsBundleName, allTrials);

		// The second pass appends each trial to its group list, so every trial appears both there
		// and in the all-trials list.
		for (Trial t : allTrials) {
			String groupName = trialGroupEnum.getGroupName(t, defaultGroupName);
			List<Trial> list = result.get(groupName);
			if (list == null) {
				list = new ArrayList<Trial>();
				result.put(groupName, list);
			}
			list.add(t);
		}

		return result;
	}
}
