package com.evlarix.kdsmart.db;

import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The plots and trait instances gathered for scoring one or more trials. The fields are the live
 * collections; traitMap is the map given to the constructor.
 */
public class PlotsAndTraitInstances {

	public final List<Plot> plots = new ArrayList<>();
	public final Map<Integer,Trait> traitMap;
	public final Map<Integer,TraitInstance> traitInstanceById = new HashMap<>();

	public PlotsAndTraitInstances(Map<Integer,Trait> traitMap) {
		this.traitMap = traitMap;
	}

	/**
	 * With a duplicate id, the later instance replaces the earlier one.
	 */
	public void addTraitInstance(TraitInstance ti) {
		traitInstanceById.put(ti.getTraitInstanceId(), ti);
	}

	/**
	 * Plots are kept in the order they are added, across trials.
	 */
	public void addPlot(Plot p) {
		plots.add(p);
	}
}
