/*
 * Names the level a trait is scored at, with display text, a list prefix and the accepted
 * spellings that lookup matches.
 */
package com.evlarix.kdsmart.db.entities;

/**
 * Defines whether a Trait is Scored on Plots or Specimens (sub-plots). Specimens are defined as individuals in a Plot.
 */
public enum TraitLevel {
	PLOT("Plot", "(p)  ", new String[] { "Plot", "TrialUnit" }), 
	SPECIMEN("Sub-Plot", "(s)  ", new String[] {"Sub-Plot", "Specimen", "Individual", "Plant" }),
	
	UNDECIDABLE("**", "(?) ", new String[] { "Undecidable", }),
	;

	final public String visible;
	final public String prefix;
	final public String[] opts;

	TraitLevel(String visibleName, String prefixText, String[] options) {
		visible = visibleName;
		prefix = prefixText;
		opts = options;
	}

	@Override
	public String toString() {
		return visible;
	}

	/**
	 * Both SPECIMEN and UNDECIDABLE map to PLOT.
	 */
	public TraitLevel other() {
		return this == PLOT ? SPECIMEN : PLOT;
	}

	public String[] getOptions() {
		return opts;
	}

	/**
	 * Tries P and S first, then every option of every level case-insensitively, e.g. "plant" gives
	 * SPECIMEN, and last the constant name, which throws IllegalArgumentException for unknown
	 * text.
	 */
	public static TraitLevel lookup(String s) {
		// Common alternative abbreviations...
		if ("P".equalsIgnoreCase(s)) {
			return PLOT;
		}
		if ("S".equalsIgnoreCase(s)) {
			return SPECIMEN;
		}

		TraitLevel[] levels = TraitLevel.values();
		for (TraitLevel tl : levels) {
			for (String o : tl.getOptions()) {
				if (o.equalsIgnoreCase(s)) {
					return tl;
				}
			}
		}
		return TraitLevel.valueOf(s.toUpperCase());
	}
}
