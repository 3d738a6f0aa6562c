/*
 * Maps one specimen to a row of the Specimen table through ORMLite and to a CSV row through the
 * CsvColumn order 1 to 9, and answers the PlotOrSpecimen questions for it. specimenId is assigned
 * by the database, while specimenNumber identifies the specimen only within its plot, whose row
 * plotId and trialId point to. fieldColumn, fieldRow and the ids are stored but carry no
 * CsvColumn, so they are not among the exported columns. Tag labels are held only in memory and
 * work package JSON, and a non-null whenDeactivated marks the specimen deactivated.
 */
package com.evlarix.kdsmart.db.entities;

import com.evlarix.kdsmart.db.csvio.CsvColumn;
import com.evlarix.kdsmart.db.csvio.IdDownloadedCsvColumn;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * An individual within a plot (a sub-plot). Within its plot it is identified by specimenNumber,
 * numbered from 1. On CSV import plotColumn and plotRow locate the parent plot; plotId and trialId
 * are set afterwards.
 * <p>
 * Equality is identity: specimens not yet stored all have specimenId 0.
 */
@IdDownloadedCsvColumn(exportAs = "SourceSpecimenId")
@DatabaseTable(tableName = "Specimen")
public class Specimen extends KDSmartDbEntity implements PlotOrSpecimen, TrialComponent {

	/**
	 * Queries name columns through these constants; the annotations below use the same strings, so
	 * both must change together.
	 */
	public static final String COLNAME_SPECIMEN_ID = "SpecimenId";
	public static final String COLNAME_PLOT_ID = "PlotId";
	public static final String COLNAME_TRIAL_ID = "TrialId";
	public static final String COLNAME_SPECIMEN_NUMBER = "SpecimenNumber";
	public static final String COLNAME_WHEN_DEACTIVATED = "WhenDeactivated";

	/**
	 * generatedId has the database pick this id on insert and ORMLite write it back here.
	 */
	@DatabaseField(columnName = COLNAME_SPECIMEN_ID, canBeNull = false, generatedId = true)
	private int specimenId;

	/**
	 * FK to the Plot table
	 */
	@DatabaseField(columnName = COLNAME_PLOT_ID, canBeNull = false, index = true)
	private int plotId;

	/**
	 * Indexed like plotId, so a trial's or a plot's specimens can be found without scanning the
	 * table.
	 */
	@DatabaseField(columnName = COLNAME_TRIAL_ID, canBeNull = false, index = true)
	private int trialId;

	/**
	 * A real specimen needs 1 or more: 0 would read as the plot itself and
	 * isSpecimenNumberForSpecimen would be false for it.
	 */
	@CsvColumn(order = 1, exportAs = "SpecimenNumber")
	@DatabaseField(columnName = COLNAME_SPECIMEN_NUMBER, canBeNull = false)
	private int specimenNumber;

	@CsvColumn(order = 2, exportAs = "PlotColumn")
	@DatabaseField(columnName = "PlotColumn", canBeNull = false)
	private int plotColumn;

	@CsvColumn(order = 3, exportAs = "PlotRow")
	@DatabaseField(columnName = "PlotRow", canBeNull = false)
	private int plotRow;

	/**
	 * Negative means "no block", as for Plot.
	 */
	@CsvColumn(order = 4, exportAs = "Block")
	@DatabaseField(columnName = "PlotBlock", canBeNull = false, defaultValue = "-1")
	private int plotBlock = Plot.NO_PLOT_BLOCK;

	/**
	 * fieldColumn and fieldRow carry no CsvColumn, so unlike plotColumn and plotRow they are not
	 * exported.
	 */
	@DatabaseField(columnName = "FieldColumn", canBeNull = false)
	private int fieldColumn;

	@DatabaseField(columnName = "FieldRow", canBeNull = false)
	private int fieldRow;

	@CsvColumn(order = 5, exportAs = "Barcode")
	@DatabaseField(columnName = "Barcode", canBeNull = true)
	private String barcode;

	@CsvColumn(order = 6, exportAs = "Note")
	@DatabaseField(columnName = "Note", canBeNull = true, width = 1023)
	private String note;

	@CsvColumn(order = 7, exportAs = "PlantingDate")
	@DatabaseField(columnName = "PlantingDate", canBeNull = true)
	private Date plantingDate;

	/**
	 * The field, the column PlotOrSpecimenLocation and the export name Location all differ;
	 * queries must use the column name.
	 */
	@CsvColumn(order = 8, exportAs = "Location")
	@DatabaseField(columnName = "PlotOrSpecimenLocation", canBeNull = true)
	private String plotOrSpecimenLocation;

	/**
	 * Null while the specimen is active.
	 */
	@CsvColumn(order = 9, exportAs = "WhenDeactivated")
	@DatabaseField(columnName = COLNAME_WHEN_DEACTIVATED, canBeNull = true)
	private Date whenDeactivated;

	/**
	 * Not a column, but read from and written to work package JSON (see Plot.tagLabels).
	 */
	private List<String> tagLabels = new ArrayList<>();

	/**
	 * Defaults survive when a source leaves them out: plotBlock stays NO_PLOT_BLOCK and tagLabels
	 * an empty list.
	 */
	public Specimen() {
		// For ORMLite, Gson and the CSV import
	}

	@Override
	public String toString() {
		// Shows only the number and plotId, enough to tell specimens of one plot apart.
		return "Specimen#" + specimenNumber + "@Plot#" + plotId;
	}

	///////////// KDSmartDbEntity / TrialComponent ///////////////////

	@Override
	public int getEntityId() {
		return specimenId;
	}

	@Override
	public int getTrialId() {
		return trialId;
	}

	@Override
	public void setTrialId(int trialId) {
		this.trialId = trialId;
	}

	///////////// PlotOrSpecimen ///////////////////

	@Override
	public int getPlotId() {
		return plotId;
	}

	@Override
	public int getSpecimenNumber() {
		return specimenNumber;
	}

	@Override
	public String getBarcode() {
		return barcode;
	}

	@Override
	public List<String> getTagLabels() {
		// setTagLabels accepts null, so this check keeps the never-null promise by giving an
		// immutable empty list that callers must not add to; otherwise the field itself is
		// returned, so changes to it change this specimen.
		return tagLabels == null ? Collections.<String>emptyList() : tagLabels;
	}

	///////////// End PlotOrSpecimen ///////////////////

	public int getSpecimenId() {
		return specimenId;
	}

	public void setPlotId(int plotId) {
		this.plotId = plotId;
	}

	/**
	 * No check here: 0 or a negative number would make the specimen read as the plot or as
	 * neither.
	 */
	public void setSpecimenNumber(int specimenNumber) {
		this.specimenNumber = specimenNumber;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	/**
	 * Stores the list as given, null included; getTagLabels covers the null case.
	 */
	public void setTagLabels(List<String> tagLabels) {
		this.tagLabels = tagLabels;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Date getPlantingDate() {
		return plantingDate;
	}

	public void setPlantingDate(Date plantingDate) {
		this.plantingDate = plantingDate;
	}

	public int getPlotColumn() {
		return plotColumn;
	}

	public void setPlotColumn(int plotColumn) {
		this.plotColumn = plotColumn;
	}

	public int getPlotRow() {
		return plotRow;
	}

	public void setPlotRow(int plotRow) {
		this.plotRow = plotRow;
	}

	public int getPlotBlock() {
		return plotBlock;
	}

	/**
	 * A negative value means no block, matching the column default of -1.
	 */
	public void setPlotBlock(int plotBlock) {
		this.plotBlock = plotBlock;
	}

	public int getFieldColumn() {
		return fieldColumn;
	}

	public void setFieldColumn(int fieldColumn) {
		this.fieldColumn = fieldColumn;
	}

	public int getFieldRow() {
		return fieldRow;
	}

	public void setFieldRow(int fieldRow) {
		this.fieldRow = fieldRow;
	}

	public String getPlotOrSpecimenLocation() {
		return plotOrSpecimenLocation;
	}

	public void setPlotOrSpecimenLocation(String plotOrSpecimenLocation) {
		this.plotOrSpecimenLocation = plotOrSpecimenLocation;
	}

	public Date getWhenDeactivated() {
		return whenDeactivated;
	}

	/**
	 * Passing null makes the specimen active again; any date marks it deactivated.
	 */
	public void setWhenDeactivated(Date whenDeactivated) {
		this.whenDeactivated = whenDeactivated;
	}
}
