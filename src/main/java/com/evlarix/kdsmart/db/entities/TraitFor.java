/*
 * Says whether a trait applies to plots, specimens or both, and maps stored strings to a value.
 */
package com.evlarix.kdsmart.db.entities;

public enum TraitFor {
	PLOT, SPECIMEN, PLOT_AND_SPECIMEN;

	public boolean isForSpecimen() {
		return this == SPECIMEN || this == PLOT_AND_SPECIMEN;
	}

	public boolean isForPlot() {
		return this == PLOT || this == PLOT_AND_SPECIMEN;
	}

	/**
	 * A null string maps to PLOT_AND_SPECIMEN, and an exact constant name, compared
	 * case-sensitively, maps to itself.
	 */
	public static TraitFor traitForLookup(String val) {
		TraitFor result;
		try {
			result = (val == null) ? TraitFor.PLOT_AND_SPECIMEN : TraitFor.valueOf(val);
		}
		catch (IllegalArgumentException e) {
			// Unknown values fall back to PLOT_AND_SPECIMEN
			if ("PLOT".equals(val)) {
				result = PLOT;
			}
			else if ("SPECIMEN".equals(val)) {
				result = SPECIMEN;
			}
			else {
				result = PLOT_AND_SPECIMEN;
			}
		}
		return result;
	}
}
