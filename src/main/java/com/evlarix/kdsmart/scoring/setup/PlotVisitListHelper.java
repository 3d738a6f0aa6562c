/*
 * Static lookups that turn a set of ids into the matching entities, either for one trial or across
 * all tags. Each lookup walks the full collection the database offers and keeps the items whose id
 * is in the set. The tag and trait instance lookups catch IOException and log it through the given
 * LogProvider, returning whatever had been collected instead of failing.
 */
package com.evlarix.kdsmart.scoring.setup;

import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.TrialItemVisitor;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.util.Check;
import com.evlarix.util.LogProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections15.Predicate;

public class PlotVisitListHelper {

	private PlotVisitListHelper() {} // 'static' class
	
	private static final String TAG = PlotVisitListHelper.class.getSimpleName();

	/**
	 * Linear scan over every tag in the database, so the cost grows with the total tag count, not
	 * with the size of ids.
	 */
	public static List<Tag> collectTags(KDSmartDatabase db, Set<Integer> ids, LogProvider logger) {
		
		List<Tag> result = new ArrayList<>();
		if (! Check.isEmpty(ids)) {
			try {
				for (Tag tag : db.getAllTags()) {
					if (ids.contains(tag.getTagId())) {
						result.add(tag);
					}
				}
			} catch (IOException e) {
				// An IOException from the database is logged, and the tags matched before it are
				// still returned.
				logger.w(TAG, "collectTags", e);
			}
		}
		return result;
	}

	public static Set<PlotAttribute> getPlotAttributes(int trialId, KDSmartDatabase db, final Set<Integer> ids) {

		final Set<PlotAttribute> result = new HashSet<>();
		if (! Check.isEmpty(ids)) {
			TrialItemVisitor<PlotAttribute> visitor = new TrialItemVisitor<PlotAttribute>() {

				@Override
				public void setExpectedItemCount(int expectedCount) {
					// ignore
				}

				@Override
				public boolean consumeItem(PlotAttribute item) throws IOException {
					// Always returns true, so every plot attribute of the trial is visited even
					// after all ids have matched.
					if (ids.contains(item.getPlotAttributeId())) {
						result.add(item);
					}
					return true;
				}
			};
			db.visitPlotAttributesForTrial(trialId, visitor);
		}
		return result;
	}

	public static Set<TraitInstance> getTraitInstances(LogProvider logger, int trialId, KDSmartDatabase db,
			final Set<Integer> ids) {
		
		final Set<TraitInstance> result = new HashSet<>();
		Predicate<TraitInstance> visitor = new Predicate<TraitInstance>() {

			@Override
			public boolean evaluate(TraitInstance ti) {
				// A null or empty id set keeps the visit going but collects nothing, giving an
				// empty result.
				if (ids!=null && ids.size()>0) {
					if (ids.contains(ti.getTraitInstanceId())) {
						result.add(ti);
						// Returns false once as many instances were found as there are ids. For
						// example, with ids {4, 9}, the second match makes the size 2, which is
						// not less than 2. This relies on each id matching a distinct instance.
						return result.size() < ids.size();
					}
					return true;
				}
				return true;
			}
		};
		try {
			// ALL_WITH_TRAITS is the option passed for the visit; the predicate's return value is
			// handed back to the database visit.
			db.visitTraitInstancesForTrial(trialId, KDSmartDatabase.WithTraitOption.ALL_WITH_TRAITS, visitor);
			
		} catch (IOException e) {
			logger.w(TAG, "getTraitInstances", e);
		}
		
		return result;
	}


}
