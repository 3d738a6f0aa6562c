package com.evlarix.kdsmart.db.util;

/**
 * The columns of an organism (specimen) file and the heading each has in the CSV file.
 */
public enum OrganismFileColumn {
	PLOT_ROW("PlotRow"),
	PLOT_COLUMN("PlotColumn"),
	ORGANISM_NOTE("Note"),
	;

	public final String csvFileHeading;

	OrganismFileColumn(String csvFileHeading) {
		this.csvFileHeading = csvFileHeading;
	}
}
