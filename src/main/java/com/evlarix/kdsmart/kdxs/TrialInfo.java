package com.evlarix.kdsmart.kdxs;

import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * A trial with its attributes, its plot attribute definitions and the ids of the traits it uses.
 * It is returned by the database and is the trial entry of a work package (JSON keys: trial,
 * trialAttributes, plotAttributes, trialTraitIds).
 */
public class TrialInfo {

	public Trial trial;
	public List<TrialAttribute> trialAttributes = new ArrayList<>();
	public List<PlotAttribute> plotAttributes = new ArrayList<>();
	public List<Integer> trialTraitIds = new ArrayList<>();

	/**
	 * The lists start empty and mutable; with this constructor Gson keeps them when the JSON has
	 * no such entry.
	 */
	public TrialInfo() {
	}
}
