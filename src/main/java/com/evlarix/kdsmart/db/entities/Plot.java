package com.evlarix.kdsmart.db.entities;

import com.evlarix.kdsmart.db.csvio.CsvColumn;
import com.evlarix.kdsmart.db.csvio.IdDownloadedCsvColumn;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One plot of a trial. It is located by userPlotId and/or (plotColumn, plotRow), and by plotBlock
 * when the trial uses blocks; a negative plotBlock means "no block". fieldColumn and fieldRow are
 * the computed position in the field layout, -1 when the plot is left out of it.
 * <p>
 * Equality is identity: plots not yet stored all have plotId 0.
 */
@IdDownloadedCsvColumn(exportAs = "SourcePlotId")
@DatabaseTable(tableName = "Plot")
public class Plot extends KDSmartDbEntity implements PlotOrSpecimen, TrialComponent {

	public static final String COLNAME_PLOT_ID = "PlotId";
	public static final String COLNAME_TRIAL_ID = "TrialId";
	public static final String COLNAME_USER_PLOT_ID = "UserPlotId";
	public static final String COLNAME_PLOT_COLUMN = "PlotColumn";
	public static final String COLNAME_PLOT_ROW = "PlotRow";
	public static final String COLNAME_PLOT_BLOCK = "PlotBlock";
	public static final String COLNAME_FIELD_COLUMN = "FieldColumn";
	public static final String COLNAME_FIELD_ROW = "FieldRow";
	public static final String COLNAME_PLOT_TYPE = "PlotType";
	public static final String COLNAME_BARCODE = "Barcode";
	public static final String COLNAME_NOTE = "Note";
	public static final String COLNAME_PLANTING_DATE = "PlantingDate";
	public static final String COLNAME_PLANTED_SPECIMEN = "PlantedSpecimen";
	public static final String COLNAME_REPLICATE_NUMBER = "ReplicateNumber";
	public static final String COLNAME_PLOT_OR_SPECIMEN_LOCATION = "PlotOrSpecimenLocation";
	public static final String COLNAME_WHEN_DEACTIVATED = "WhenDeactivated";

	/**
	 * The plotBlock of a plot that is not in a block.
	 */
	public static final int NO_PLOT_BLOCK = -1;

	@DatabaseField(columnName = COLNAME_PLOT_ID, canBeNull = false, generatedId = true)
	private int plotId;

	@DatabaseField(columnName = COLNAME_TRIAL_ID, canBeNull = false, index = true)
	private int trialId;

	/**
	 * The plot id the user knows the plot by; null means none.
	 */
	@CsvColumn(order = 1, exportAs = "PlotId")
	@DatabaseField(columnName = COLNAME_USER_PLOT_ID, canBeNull = true)
	private Integer userPlotId;

	@CsvColumn(order = 2, exportAs = "PlotColumn")
	@DatabaseField(columnName = COLNAME_PLOT_COLUMN, canBeNull = false)
	private int plotColumn;

	@CsvColumn(order = 3, exportAs = "PlotRow")
	@DatabaseField(columnName = COLNAME_PLOT_ROW, canBeNull = false)
	private int plotRow;

	@CsvColumn(order = 4, exportAs = "Block")
	@DatabaseField(columnName = COLNAME_PLOT_BLOCK, canBeNull = false, defaultValue = "-1")
	private int plotBlock = NO_PLOT_BLOCK;

	@DatabaseField(columnName = COLNAME_FIELD_COLUMN, canBeNull = false)
	private int fieldColumn;

	@DatabaseField(columnName = COLNAME_FIELD_ROW, canBeNull = false)
	private int fieldRow;

	@CsvColumn(order = 5, exportAs = "PlotType")
	@DatabaseField(columnName = COLNAME_PLOT_TYPE, canBeNull = true)
	private String plotType;

	@CsvColumn(order = 6, exportAs = "Barcode")
	@DatabaseField(columnName = COLNAME_BARCODE, canBeNull = true)
	private String barcode;

	@CsvColumn(order = 7, exportAs = "Note")
	@DatabaseField(columnName = COLNAME_NOTE, canBeNull = true, width = 1023)
	private String note;

	@CsvColumn(order = 8, exportAs = "PlantingDate")
	@DatabaseField(columnName = COLNAME_PLANTING_DATE, canBeNull = true)
	private Date plantingDate;

	@CsvColumn(order = 9, exportAs = "PlantedSpecimen")
	@DatabaseField(columnName = COLNAME_PLANTED_SPECIMEN, canBeNull = true)
	private String plantedSpecimen;

	@CsvColumn(order = 10, exportAs = "ReplicateNumber")
	@DatabaseField(columnName = COLNAME_REPLICATE_NUMBER, canBeNull = true)
	private Integer replicateNumber;

	@CsvColumn(order = 11, exportAs = "Location")
	@DatabaseField(columnName = COLNAME_PLOT_OR_SPECIMEN_LOCATION, canBeNull = true)
	private String plotOrSpecimenLocation;

	/**
	 * Null while the plot is active.
	 */
	@CsvColumn(order = 12, exportAs = "WhenDeactivated")
	@DatabaseField(columnName = COLNAME_WHEN_DEACTIVATED, canBeNull = true)
	private Date whenDeactivated;

	/**
	 * Not a column: tags are stored per use (see KDSmartDatabase.setPlotTags). Not transient
	 * either, because work package plots carry their tag labels in JSON.
	 */
	private List<String> tagLabels = new ArrayList<>();

	/**
	 * Not a column. Null when the plot was loaded without plot attributes or has none; filled
	 * through PackageHelper.setPlotAttributeValues.
	 */
	private transient List<PlotAttributeValue> plotAttributeValues;

	/**
	 * Holds this plot's specimens and samples when the plot was loaded by the database. Null for
	 * plots made in memory or read from a work package, which then have no specimens.
	 */
	private transient SampleManager sampleManager;

	public Plot() {
		// For ORMLite, Gson and the CSV import
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Plot#");
		sb.append(plotId);
		if (userPlotId != null) {
			sb.append(" id=").append(userPlotId);
		}
		sb.append(" (").append(plotColumn).append(',').append(plotRow).append(')');
		if (plotBlock > NO_PLOT_BLOCK) {
			sb.append(" block=").append(plotBlock);
		}
		return sb.toString();
	}

	///////////// KDSmartDbEntity / TrialComponent ///////////////////

	@Override
	public int getEntityId() {
		return plotId;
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

	/**
	 * A plot is always ORGANISM_NUMBER_IS_PLOT.
	 */
	@Override
	public int getSpecimenNumber() {
		return ORGANISM_NUMBER_IS_PLOT;
	}

	@Override
	public String getBarcode() {
		return barcode;
	}

	@Override
	public List<String> getTagLabels() {
		return tagLabels == null ? Collections.<String>emptyList() : tagLabels;
	}

	///////////// End PlotOrSpecimen ///////////////////

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	/**
	 * Sets the tag labels to those of the tags of every sample group, each label once, in the
	 * order first met. The tags themselves are stored through KDSmartDatabase.setPlotTags.
	 */
	public void setTagsUsing(Map<Integer, List<Tag>> tagsBySampleGroupId) {
		Set<String> labels = new LinkedHashSet<>();
		if (tagsBySampleGroupId != null) {
			for (List<Tag> tags : tagsBySampleGroupId.values()) {
				if (tags != null) {
					for (Tag tag : tags) {
						labels.add(tag.getLabel());
					}
				}
			}
		}
		this.tagLabels = new ArrayList<>(labels);
	}

	public Integer getUserPlotId() {
		return userPlotId;
	}

	public void setUserPlotId(Integer userPlotId) {
		this.userPlotId = userPlotId;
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

	public String getPlotType() {
		return plotType;
	}

	public void setPlotType(String plotType) {
		this.plotType = plotType;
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

	public String getPlantedSpecimen() {
		return plantedSpecimen;
	}

	public void setPlantedSpecimen(String plantedSpecimen) {
		this.plantedSpecimen = plantedSpecimen;
	}

	public Integer getReplicateNumber() {
		return replicateNumber;
	}

	public void setReplicateNumber(Integer replicateNumber) {
		this.replicateNumber = replicateNumber;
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

	public void setWhenDeactivated(Date whenDeactivated) {
		this.whenDeactivated = whenDeactivated;
	}

	///////////// Plot attribute values ///////////////////

	/**
	 * May be null (see the field).
	 */
	public List<PlotAttributeValue> getPlotAttributeValues() {
		return plotAttributeValues;
	}

	/**
	 * Package-private: PackageHelper is the way in from other packages.
	 */
	void setPlotAttributeValues(List<PlotAttributeValue> plotAttributeValues) {
		this.plotAttributeValues = plotAttributeValues;
	}

	/**
	 * The values of this plot for the attribute, in their order; an empty list, never null, when
	 * there are none. A value is matched by its attribute's name, as the database fills it in on
	 * loading, so an attribute of another trial with that name finds it too (TrialCloning); a value
	 * without a name is matched by attribute id.
	 */
	public List<PlotAttributeValue> getPlotAttributeValueStringForPlotAttribute(PlotAttribute plotAttribute) {
		List<PlotAttributeValue> result = new ArrayList<>();
		if (plotAttributeValues != null) {
			int attributeId = plotAttribute.getPlotAttributeId();
			String name = plotAttribute.getPlotAttributeName();
			for (PlotAttributeValue pav : plotAttributeValues) {
				if (pav.plotAttributeName != null
						? pav.plotAttributeName.equals(name)
						: pav.getAttributeId() == attributeId) {
					result.add(pav);
				}
			}
		}
		return result;
	}

	///////////// Specimens, through the SampleManager ///////////////////

	public SampleManager getSampleManager() {
		return sampleManager;
	}

	/**
	 * Called by the database when it loads the plot, so that the specimen methods below can answer.
	 */
	public void setSampleManager(SampleManager sampleManager) {
		this.sampleManager = sampleManager;
	}

	/**
	 * The plot itself for ORGANISM_NUMBER_IS_PLOT, otherwise the specimen with that number, or
	 * null if the plot has none.
	 */
	public PlotOrSpecimen getPlotOrSpecimen(int specimenNumber) {
		if (PlotOrSpecimen.isSpecimenNumberForPlot(specimenNumber)) {
			return this;
		}
		return sampleManager == null ? null : sampleManager.getSpecimen(this, specimenNumber);
	}

	/**
	 * The specimens of this plot as the SampleManager has them; empty without one.
	 */
	public List<Specimen> getSpecimens() {
		if (sampleManager == null) {
			return Collections.emptyList();
		}
		return sampleManager.getSpecimens(this);
	}

	/**
	 * The specimen numbers of this plot, with ORGANISM_NUMBER_IS_PLOT only if includePlot.
	 */
	public List<Integer> getSpecimenNumbers(boolean includePlot) {
		if (sampleManager == null) {
			List<Integer> result = new ArrayList<>();
			if (includePlot) {
				result.add(ORGANISM_NUMBER_IS_PLOT);
			}
			return result;
		}
		return sampleManager.getSpecimenNumbers(this, includePlot);
	}
}
