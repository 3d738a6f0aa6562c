package com.evlarix.kdsmart.entity;

import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.util.ObjectUtil;
import com.evlarix.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The trait instances of a scoring session in scoring order: by scoring sort order, then by
 * Trait, then by instance number. The Trait of an instance is looked up in the trait map, as the
 * instances may not carry their own.
 */
public class TraitInstanceStore {

	private final Map<Integer, Trait> traitMap;
	private final List<TraitInstance> traitInstances = new ArrayList<>();
	private final Map<String, Integer> rankByTraitAndInstance = new HashMap<>();

	private final Comparator<TraitInstance> scoringOrder = new Comparator<TraitInstance>() {
		@Override
		public int compare(TraitInstance lhs, TraitInstance rhs) {
			int diff = Integer.compare(lhs.getScoringSortOrder(), rhs.getScoringSortOrder());
			if (diff == 0) {
				diff = ObjectUtil.safeCompare(traitMap.get(lhs.getTraitId()), traitMap.get(rhs.getTraitId()));
			}
			if (diff == 0) {
				diff = Integer.compare(lhs.getInstanceNumber(), rhs.getInstanceNumber());
			}
			return diff;
		}
	};

	/**
	 * Samples sort by the rank of their trait instance. Samples with no instance in the store sort
	 * after the others, by trait id and then instance number.
	 */
	private final Comparator<Sample> sampleComparator = new Comparator<Sample>() {
		@Override
		public int compare(Sample lhs, Sample rhs) {
			Integer lhsRank = rankByTraitAndInstance.get(makeKey(lhs.getTraitId(), lhs.getTraitInstanceNumber()));
			Integer rhsRank = rankByTraitAndInstance.get(makeKey(rhs.getTraitId(), rhs.getTraitInstanceNumber()));
			if (lhsRank != null && rhsRank != null) {
				return Integer.compare(lhsRank, rhsRank);
			}
			if (lhsRank != null) {
				return -1;
			}
			if (rhsRank != null) {
				return 1;
			}
			int diff = Integer.compare(lhs.getTraitId(), rhs.getTraitId());
			if (diff == 0) {
				diff = Integer.compare(lhs.getTraitInstanceNumber(), rhs.getTraitInstanceNumber());
			}
			return diff;
		}
	};

	/**
	 * Every instance of one trait may share a sort order, but a sort order used by instances of
	 * more than one trait is set incorrectly: such traits are then ordered by Trait. Each such sort
	 * order is added to warnings with the instances that use it, for example
	 * (3, "Trait#7[Height] inst 1, Trait#9[Width] inst 1").
	 *
	 * @param traitMap the traits by trait id
	 * @param instances the instances to order
	 * @param onlyUsedForScoring when true, instances not used for scoring are left out, so their
	 *            samples sort after all the others
	 * @param warnings receives (sort order, the instances using it) for each incorrect sort order
	 */
	public TraitInstanceStore(Map<Integer, Trait> traitMap,
			Collection<TraitInstance> instances,
			boolean onlyUsedForScoring,
			List<Pair<Integer, String>> warnings)
	{
		this.traitMap = traitMap;
		for (TraitInstance ti : instances) {
			if (ti.isUsedForScoring() || !onlyUsedForScoring) {
				traitInstances.add(ti);
			}
		}
		Collections.sort(traitInstances, scoringOrder);

		Map<Integer, List<TraitInstance>> instancesBySortOrder = new TreeMap<>();
		int rank = 0;
		for (TraitInstance ti : traitInstances) {
			rankByTraitAndInstance.put(makeKey(ti.getTraitId(), ti.getInstanceNumber()), rank++);

			List<TraitInstance> list = instancesBySortOrder.get(ti.getScoringSortOrder());
			if (list == null) {
				list = new ArrayList<>();
				instancesBySortOrder.put(ti.getScoringSortOrder(), list);
			}
			list.add(ti);
		}

		for (Map.Entry<Integer, List<TraitInstance>> entry : instancesBySortOrder.entrySet()) {
			List<TraitInstance> list = entry.getValue();
			boolean severalTraits = false;
			for (TraitInstance ti : list) {
				if (ti.getTraitId() != list.get(0).getTraitId()) {
					severalTraits = true;
					break;
				}
			}
			if (severalTraits) {
				StringBuilder sb = new StringBuilder();
				for (TraitInstance ti : list) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append("Trait#").append(ti.getTraitId());
					Trait trait = traitMap.get(ti.getTraitId());
					if (trait != null) {
						sb.append('[').append(trait.getTraitName()).append(']');
					}
					sb.append(" inst ").append(ti.getInstanceNumber());
				}
				warnings.add(new Pair<>(entry.getKey(), sb.toString()));
			}
		}
	}

	private static String makeKey(int traitId, int instanceNumber) {
		return traitId + "/" + instanceNumber;
	}

	/**
	 * @return a comparator that puts samples in the scoring order of their trait instances
	 */
	public Comparator<Sample> getScoringSortOrderComparator() {
		return sampleComparator;
	}
}
