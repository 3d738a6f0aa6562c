package com.evlarix.kdsmart.db.ormlite.sqlentities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One use of a Tag: the tag is on a plot (specimen number ORGANISM_NUMBER_IS_PLOT) or on one of
 * its specimens, within one sample group of a trial. A tag used on many plots has a row for each.
 */
@DatabaseTable(tableName = "TagPlotUse")
public class TagPlotUse {

	public static final String COLNAME_TAG_PLOT_USE_ID = "TagPlotUseId";
	public static final String COLNAME_TRIAL_ID = "TrialId";
	public static final String COLNAME_PLOT_ID = "PlotId";
	public static final String COLNAME_SPECIMEN_NUMBER = "SpecimenNumber";
	public static final String COLNAME_SAMPLE_GROUP_ID = "SampleGroupId";
	public static final String COLNAME_TAG_ID = "TagId";

	@DatabaseField(columnName = COLNAME_TAG_PLOT_USE_ID, canBeNull = false, generatedId = true)
	private int tagPlotUseId;

	@DatabaseField(columnName = COLNAME_TRIAL_ID, canBeNull = false, index = true)
	private int trialId;

	@DatabaseField(columnName = COLNAME_PLOT_ID, canBeNull = false, index = true)
	private int plotId;

	@DatabaseField(columnName = COLNAME_SPECIMEN_NUMBER, canBeNull = false)
	private int specimenNumber;

	@DatabaseField(columnName = COLNAME_SAMPLE_GROUP_ID, canBeNull = false)
	private int sampleGroupId;

	/**
	 * FK to Tag table
	 */
	@DatabaseField(columnName = COLNAME_TAG_ID, canBeNull = false, index = true)
	private int tagId;

	public TagPlotUse() {
		// For ORMLite
	}

	public TagPlotUse(int trialId, int plotId, int specimenNumber, int sampleGroupId, int tagId) {
		this.trialId = trialId;
		this.plotId = plotId;
		this.specimenNumber = specimenNumber;
		this.sampleGroupId = sampleGroupId;
		this.tagId = tagId;
	}

	public int getTrialId() {
		return trialId;
	}

	public int getPlotId() {
		return plotId;
	}

	public int getSpecimenNumber() {
		return specimenNumber;
	}

	public int getSampleGroupId() {
		return sampleGroupId;
	}

	public Integer getTagId() {
		return tagId;
	}
}
