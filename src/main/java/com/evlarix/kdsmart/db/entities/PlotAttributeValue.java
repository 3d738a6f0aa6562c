/*
 * ORMLite stores the non-transient fields in the PlotAttributeValue table, with the attribute,
 * plot and trial ids each indexed so values can be fetched by any of them. A value links a plot to
 * an attribute only through these int ids. plotAttributeName is transient, so neither ORMLite nor
 * Gson writes it; Plot.getPlotAttributeValueStringForPlotAttribute matches a value by this name
 * when it is set and by attributeId when it is null.
 */
package com.evlarix.kdsmart.db.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The value of one PlotAttribute (attributeId) for one plot.
 */
@DatabaseTable(tableName = "PlotAttributeValue")
public class PlotAttributeValue implements TrialComponent {

	public static final String COLNAME_PLOT_ATTRIBUTE_VALUE_ID = "PlotAttributeValueId";
	public static final String COLNAME_ATTRIBUTE_ID = "PlotAttributeId";
	public static final String COLNAME_PLOT_ID = "PlotId";
	public static final String COLNAME_TRIAL_ID = "TrialId";
	public static final String COLNAME_ATTRIBUTE_VALUE = "AttributeValue";

	/**
	 * Set by ORMLite on insert and returned by getEntityId; 0 before then.
	 */
	@DatabaseField(columnName = COLNAME_PLOT_ATTRIBUTE_VALUE_ID, generatedId = true)
	private int plotAttributeValueId;

	/**
	 * FK to the PlotAttribute table
	 */
	@DatabaseField(columnName = COLNAME_ATTRIBUTE_ID, index = true)
	private int attributeId;

	@DatabaseField(columnName = COLNAME_PLOT_ID, index = true)
	private int plotId;

	@DatabaseField(columnName = COLNAME_TRIAL_ID, index = true)
	private int trialId;

	/**
	 * Kept as text whatever the attribute holds; the column allows null.
	 */
	@DatabaseField(columnName = COLNAME_ATTRIBUTE_VALUE)
	private String attributeValue;

	/**
	 * Not stored: the name of the attribute, filled in after loading.
	 */
	public transient String plotAttributeName;

	public PlotAttributeValue() {
		// For ORMLite and Gson
	}

	@Override
	public String toString() {
		// Gives "PlotAttr#4=red" while the name is unknown, "Colour=red" once it is filled in.
		return (plotAttributeName == null ? "PlotAttr#" + attributeId : plotAttributeName) + "=" + attributeValue;
	}

	public int getAttributeId() {
		return attributeId;
	}

	public void setAttributeId(int attributeId) {
		this.attributeId = attributeId;
	}

	public String getAttributeValue() {
		return attributeValue;
	}

	public void setAttributeValue(String attributeValue) {
		this.attributeValue = attributeValue;
	}

	public int getPlotId() {
		return plotId;
	}

	public void setPlotId(int plotId) {
		this.plotId = plotId;
	}

	@Override
	public int getEntityId() {
		return plotAttributeValueId;
	}

	@Override
	public int getTrialId() {
		return trialId;
	}

	@Override
	public void setTrialId(int trialId) {
		this.trialId = trialId;
	}
}
