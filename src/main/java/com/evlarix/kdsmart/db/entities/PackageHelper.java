package com.evlarix.kdsmart.db.entities;

import java.util.List;

/**
 * Gives other packages access to entity setters that are package-private.
 */
public class PackageHelper {

	private PackageHelper() {
	}

	/**
	 * A null list means the plot has no values.
	 */
	public static void setPlotAttributeValues(Plot plot, List<PlotAttributeValue> values) {
		plot.setPlotAttributeValues(values);
	}
}
