package com.evlarix.kdsmart.db.entities;

import java.util.List;

/**
 * What a Plot and a Specimen of that plot have in common. Within a trial either is identified by
 * plotId and specimen number, the plot itself having ORGANISM_NUMBER_IS_PLOT.
 */
public interface PlotOrSpecimen {

	/**
	 * The specimen number of the plot itself. Real specimens are numbered from 1.
	 */
	int ORGANISM_NUMBER_IS_PLOT = 0;

	/**
	 * A null number is not the plot's.
	 */
	static boolean isSpecimenNumberForPlot(Integer specimenNumber) {
		return specimenNumber != null && specimenNumber.intValue() == ORGANISM_NUMBER_IS_PLOT;
	}

	/**
	 * Only numbers from 1 up are real specimens; 0 is the plot and negative numbers (-1 stands for
	 * "all specimens") are neither.
	 */
	static boolean isSpecimenNumberForSpecimen(int specimenNumber) {
		return specimenNumber > ORGANISM_NUMBER_IS_PLOT;
	}

	int getTrialId();

	int getPlotId();

	int getSpecimenNumber();

	String getBarcode();

	/**
	 * Never null; empty when there are no tags.
	 */
	List<String> getTagLabels();
}
