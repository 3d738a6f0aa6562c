/*
 * ORMLite maps each public field to a column of the MediaFileRecord table under the public COLNAME
 * constants, with trialId and plotId indexed. A record is tied to its plot only through the int
 * ids trial, plot and sample group, with no foreign-key mapping, so those ids must be set to
 * stored rows before the record is written.
 */
package com.evlarix.kdsmart.db.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Records a media file (picture or sound) taken for a plot or one of its specimens within a sample
 * group. The path is stored as given.
 */
@DatabaseTable(tableName = "MediaFileRecord")
public class MediaFileRecord {

	public static final String COLNAME_MEDIA_FILE_RECORD_ID = "MediaFileRecordId";
	public static final String COLNAME_TRIAL_ID = "TrialId";
	public static final String COLNAME_PLOT_ID = "PlotId";
	public static final String COLNAME_SAMPLE_GROUP_ID = "SampleGroupId";
	public static final String COLNAME_SPECIMEN_NUMBER = "SpecimenNumber";
	public static final String COLNAME_FILE_PATH = "FilePath";

	/**
	 * ORMLite fills this in when the row is created; until then it is 0.
	 */
	@DatabaseField(columnName = COLNAME_MEDIA_FILE_RECORD_ID, generatedId = true)
	public int mediaFileRecordId;

	@DatabaseField(columnName = COLNAME_TRIAL_ID, canBeNull = false, index = true)
	public int trialId;

	@DatabaseField(columnName = COLNAME_PLOT_ID, canBeNull = false, index = true)
	public int plotId;

	/**
	 * A primitive int, so an unset group is written as 0 rather than null.
	 */
	@DatabaseField(columnName = COLNAME_SAMPLE_GROUP_ID, canBeNull = false)
	public int sampleGroupId;

	/**
	 * PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT for the plot itself.
	 */
	@DatabaseField(columnName = COLNAME_SPECIMEN_NUMBER, canBeNull = false)
	public Integer specimenNumber = PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT;

	/**
	 * Declares the string column 1023 characters wide.
	 */
	@DatabaseField(columnName = COLNAME_FILE_PATH, canBeNull = false, width = 1023)
	public String filePath;

	public MediaFileRecord() {
		// For ORMLite
	}

	@Override
	public String toString() {
		// Gives for example "Media[trial=3 plot=7 specimen=2 group=5]: /path/pic.jpg".
		return "Media[trial=" + trialId + " plot=" + plotId + " specimen=" + specimenNumber
				+ " group=" + sampleGroupId + "]: " + filePath;
	}

	public void setSampleGroupId(int sampleGroupId) {
		this.sampleGroupId = sampleGroupId;
	}

	/**
	 * The column is declared not null, so a null set here would be refused when the record is
	 * stored.
	 */
	public void setSpecimenNumber(Integer specimenNumber) {
		this.specimenNumber = specimenNumber;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
