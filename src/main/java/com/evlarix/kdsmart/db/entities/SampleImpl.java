/*
 * Maps one trait score to a row of the Sample table through ORMLite, and to an exported CSV row
 * through the CsvColumn order 1 to 7, with plain getters and setters over the fields the Sample
 * interface exposes. The database assigns sampleId when the row is created, while callers set the
 * trial, plot, specimen, trait and instance keys before storing. hasBeenScored is the one derived
 * answer, and it needs traitValue and measureDateTime together.
 */
package com.evlarix.kdsmart.db.entities;

import com.evlarix.kdsmart.db.csvio.CsvColumn;
import com.evlarix.kdsmart.db.csvio.IdDownloadedCsvColumn;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * The stored Sample. Queries use the COLNAME_* column names, so they must not change.
 * <p>
 * Equality is identity: samples not yet stored all have sampleId 0.
 */
@IdDownloadedCsvColumn(exportAs = "SourceSampleId")
@DatabaseTable(tableName = "Sample")
public class SampleImpl extends KDSmartDbEntity implements Sample, TrialComponent {

	/**
	 * These public names are the same strings the DatabaseField annotations below use, so queries
	 * built from them name the real columns; renaming one without the other breaks those queries.
	 */
	public static final String COLNAME_SAMPLE_ID = "SampleId";
	public static final String COLNAME_TRIAL_ID = "TrialId";
	public static final String COLNAME_PLOT_ID = "PlotId";
	public static final String COLNAME_SPECIMEN_NUMBER = "SpecimenNumber";
	public static final String COLNAME_TRAIT_ID = "TraitId";
	public static final String COLNAME_TRAIT_INSTANCE_NUMBER = "TraitInstanceNumber";
	public static final String COLNAME_TRAIT_VALUE = "TraitValue";
	public static final String COLNAME_MEASURE_DATE_TIME = "MeasureDateTime";
	public static final String COLNAME_SAMPLE_LOCATION = "SampleLocation";

	/**
	 * With generatedId, ORMLite lets the database choose the id on insert and writes it back into
	 * this field.
	 */
	@DatabaseField(columnName = COLNAME_SAMPLE_ID, canBeNull = false, generatedId = true)
	private int sampleId;

	/**
	 * trialId and sampleId carry no CsvColumn, so neither is among the exported columns; trialId
	 * and plotId are indexed for lookups by trial or plot.
	 */
	@DatabaseField(columnName = COLNAME_TRIAL_ID, canBeNull = false, index = true)
	private int trialId;

	@CsvColumn(order = 1, exportAs = "PlotId")
	@DatabaseField(columnName = COLNAME_PLOT_ID, canBeNull = false, index = true)
	private int plotId;

	/**
	 * 0, which is ORMLite-stored like any other number, marks a sample of the plot itself; 1 and
	 * up are specimens of that plot.
	 */
	@CsvColumn(order = 2, exportAs = "SpecimenNumber")
	@DatabaseField(columnName = COLNAME_SPECIMEN_NUMBER, canBeNull = false)
	private int specimenNumber;

	/**
	 * FK to the Trait table. Exported as the trait's name when the export has the traits.
	 */
	@CsvColumn(order = 3, exportAs = TraitInstance.EXPORT_COLNAME_TRAIT_ID)
	@DatabaseField(columnName = COLNAME_TRAIT_ID, canBeNull = false)
	private int traitId;

	@CsvColumn(order = 4, exportAs = "InstanceNumber")
	@DatabaseField(columnName = COLNAME_TRAIT_INSTANCE_NUMBER, canBeNull = false)
	private int traitInstanceNumber;

	/**
	 * Nullable together with measureDateTime, so a row can exist before the sample is scored.
	 */
	@CsvColumn(order = 5, exportAs = "TraitValue")
	@DatabaseField(columnName = COLNAME_TRAIT_VALUE, canBeNull = true)
	private String traitValue;

	@CsvColumn(order = 6, exportAs = "MeasureDateTime")
	@DatabaseField(columnName = COLNAME_MEASURE_DATE_TIME, canBeNull = true)
	private Date measureDateTime;

	@CsvColumn(order = 7, exportAs = "SampleLocation")
	@DatabaseField(columnName = COLNAME_SAMPLE_LOCATION, canBeNull = true)
	private String sampleLocation;

	/**
	 * ORMLite and Gson build instances by reflection and need this no-argument constructor.
	 */
	public SampleImpl() {
		// For ORMLite and Gson
	}

	@Override
	public String toString() {
		// Leaves out sampleId, time and location, so two samples with the same keys and value
		// print the same.
		return "Sample[trial=" + trialId + " plot=" + plotId + " specimen=" + specimenNumber
				+ " trait=" + traitId + " inst=" + traitInstanceNumber + " value=" + traitValue + "]";
	}

	@Override
	public int getEntityId() {
		return sampleId;
	}

	@Override
	public int getSampleId() {
		return sampleId;
	}

	@Override
	public int getTrialId() {
		return trialId;
	}

	@Override
	public void setTrialId(int trialId) {
		this.trialId = trialId;
	}

	@Override
	public int getPlotId() {
		return plotId;
	}

	@Override
	public void setPlotId(int plotId) {
		this.plotId = plotId;
	}

	@Override
	public int getSpecimenNumber() {
		return specimenNumber;
	}

	@Override
	public void setSpecimenNumber(int specimenNumber) {
		this.specimenNumber = specimenNumber;
	}

	@Override
	public int getTraitId() {
		return traitId;
	}

	@Override
	public void setTraitId(int traitId) {
		this.traitId = traitId;
	}

	@Override
	public int getTraitInstanceNumber() {
		return traitInstanceNumber;
	}

	@Override
	public void setTraitInstanceNumber(int traitInstanceNumber) {
		this.traitInstanceNumber = traitInstanceNumber;
	}

	@Override
	public String getTraitValue() {
		return traitValue;
	}

	@Override
	public void setTraitValue(String traitValue) {
		this.traitValue = traitValue;
	}

	@Override
	public Date getMeasureDateTime() {
		return measureDateTime;
	}

	@Override
	public void setMeasureDateTime(Date measureDateTime) {
		this.measureDateTime = measureDateTime;
	}

	@Override
	public String getSampleLocation() {
		return sampleLocation;
	}

	@Override
	public void setSampleLocation(String sampleLocation) {
		this.sampleLocation = sampleLocation;
	}

	@Override
	public boolean hasBeenScored() {
		// A value without a time, or a time without a value, counts as unscored; an imported
		// sample with no time of its own still counts, because it carries
		// MEASURED_DATE_TIME_FROM_IMPORT rather than null.
		return traitValue != null && measureDateTime != null;
	}
}
