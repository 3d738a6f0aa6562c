package com.evlarix.kdsmart.db.entities;

import java.util.Date;

/**
 * The score of one trait instance on one plot or specimen. A sample is unique by (trialId,
 * plotId, specimenNumber, traitId, traitInstanceNumber); specimenNumber is
 * PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT for a plot-level sample.
 */
public interface Sample {

	int getSampleId();

	int getTrialId();

	void setTrialId(int trialId);

	int getPlotId();

	void setPlotId(int plotId);

	int getSpecimenNumber();

	void setSpecimenNumber(int specimenNumber);

	int getTraitId();

	void setTraitId(int traitId);

	int getTraitInstanceNumber();

	void setTraitInstanceNumber(int traitInstanceNumber);

	/**
	 * Null until the sample is scored.
	 */
	String getTraitValue();

	void setTraitValue(String traitValue);

	/**
	 * Null until the sample is scored. Imported samples that came without a time carry
	 * TraitValue.MEASURED_DATE_TIME_FROM_IMPORT.
	 */
	Date getMeasureDateTime();

	void setMeasureDateTime(Date measureDateTime);

	String getSampleLocation();

	void setSampleLocation(String sampleLocation);

	/**
	 * True when the sample holds a value and the time it was measured.
	 */
	boolean hasBeenScored();

	void setDateDownloaded(Date dateDownloaded);
}
