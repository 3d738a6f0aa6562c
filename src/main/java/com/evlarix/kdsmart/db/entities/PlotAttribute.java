package com.evlarix.kdsmart.db.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A named attribute that the plots of one trial can have a value for (see PlotAttributeValue).
 * Equality and hashing use plotAttributeId only, while the natural ordering uses the name.
 */
@DatabaseTable(tableName = "PlotAttribute")
public class PlotAttribute implements TrialComponent, Comparable<PlotAttribute> {

	public static final String COLNAME_PLOT_ATTRIBUTE_ID = "PlotAttributeId";
	public static final String COLNAME_PLOT_ATTRIBUTE_NAME = "PlotAttributeName";
	public static final String COLNAME_PLOT_ATTRIBUTE_ALIAS = "PlotAttributeAlias";
	public static final String COLNAME_TRIAL_ID = "TrialId";

	@DatabaseField(columnName = COLNAME_PLOT_ATTRIBUTE_ID, generatedId = true)
	private int plotAttributeId;

	@DatabaseField(columnName = COLNAME_PLOT_ATTRIBUTE_NAME)
	private String plotAttributeName;

	@DatabaseField(columnName = COLNAME_PLOT_ATTRIBUTE_ALIAS)
	private String plotAttributeAlias;

	@DatabaseField(columnName = COLNAME_TRIAL_ID, index = true)
	private int trialId;

	public PlotAttribute() {
		// For ORMLite and Gson
	}

	@Override
	public String toString() {
		return plotAttributeName;
	}

	/**
	 * Consistent with equals: both use only plotAttributeId.
	 */
	@Override
	public int hashCode() {
		return Integer.valueOf(plotAttributeId).hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof PlotAttribute)) return false;
		return plotAttributeId == ((PlotAttribute) o).plotAttributeId;
	}

	public int getPlotAttributeId() {
		return plotAttributeId;
	}

	public void setPlotAttributeId(int plotAttributeId) {
		this.plotAttributeId = plotAttributeId;
	}

	public String getPlotAttributeName() {
		return plotAttributeName;
	}

	public void setPlotAttributeName(String plotAttributeName) {
		this.plotAttributeName = plotAttributeName;
	}

	public String getPlotAttributeAlias() {
		return plotAttributeAlias;
	}

	public void setPlotAttributeAlias(String plotAttributeAlias) {
		this.plotAttributeAlias = plotAttributeAlias;
	}

	@Override
	public int getEntityId() {
		return plotAttributeId;
	}

	@Override
	public int getTrialId() {
		return trialId;
	}

	@Override
	public void setTrialId(int trialId) {
		this.trialId = trialId;
	}

	/**
	 * By name, case-sensitive like TrialAttribute. A null name on either side throws.
	 */
	@Override
	public int compareTo(PlotAttribute another) {
		return this.plotAttributeName.compareTo(another.plotAttributeName);
	}
}
