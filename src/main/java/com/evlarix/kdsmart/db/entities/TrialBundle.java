/*
 * Persists a bundle of trials in the ORMLite table TrialBundle, adding to AbstractBundle<Trial> a
 * note, a type name, a plot identification option and a layout. The layout is written as text by
 * TrialBundleLayoutPersister into a column TRIAL_BUNDLE_LAYOUT_WIDTH characters wide, and the
 * static block stops class initialisation if TrialBundleLayout.MAX_SERIALISATION_LENGTH exceeds
 * that width.
 */
package com.evlarix.kdsmart.db.entities;

import com.evlarix.kdsmart.db.util.CopyOnImport;
import com.evlarix.kdsmart.db.util.TrialBundleLayoutPersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TrialBundle")
public class TrialBundle extends AbstractBundle<Trial> {

    public final static String COLNAME_TRIAL_BUNDLE_NOTE = "TrialBundleNote";
    
    public final static String COLNAME_TRIAL_BUNDLE_TYPE_NAME = "TrialBundleTypeName";
    
	public static final String COLNAME_TRIAL_BUNDLE_LAYOUT = "TrialBundleLayout";
	public static final String COLNAME_PLOT_IDENT_OPTION = "PlotIdentOption";

	/**
	 * Kept as a string because an annotation defaultValue must be a constant; it has the same text
	 * as Trial's default.
	 */
	public static final String DEFAULT_PLOT_IDENT_OPTION = "Y_THEN_X";
    
	public static final int TRIAL_BUNDLE_LAYOUT_WIDTH = 400;

	static {
		// Checked once at class load; a failure surfaces as ExceptionInInitializerError on first
		// use of TrialBundle.
		if (TRIAL_BUNDLE_LAYOUT_WIDTH < TrialBundleLayout.MAX_SERIALISATION_LENGTH) {
			throw new RuntimeException("TRIAL_BUNDLE_LAYOUT_WIDTH=" + TRIAL_BUNDLE_LAYOUT_WIDTH 
					+ " is less than "
					+ " TrialBundleLayout.MAX_SERIALISATION_LENGTH=" 
					+ TrialBundleLayout.MAX_SERIALISATION_LENGTH);
		}
	}
	
	@DatabaseField(canBeNull=true, columnName=COLNAME_TRIAL_BUNDLE_NOTE, unique=false)
	String trialBundleNote;
	
	@DatabaseField(canBeNull=true, columnName=COLNAME_TRIAL_BUNDLE_TYPE_NAME, unique=false)
	String trialBundleTypeName;
	
	@CopyOnImport("Plot Identification")
	@DatabaseField(canBeNull=false, columnName = COLNAME_PLOT_IDENT_OPTION, defaultValue=DEFAULT_PLOT_IDENT_OPTION)
	private PlotIdentOption plotIdentOption
	                        = PlotIdentOption.DEFAULT_IF_NULL;
	
	@CopyOnImport("Trial Bundle Layout")
	@DatabaseField(canBeNull=true, columnName=COLNAME_TRIAL_BUNDLE_LAYOUT, width=TRIAL_BUNDLE_LAYOUT_WIDTH, persisterClass=TrialBundleLayoutPersister.class)
	private TrialBundleLayout trialBundleLayout = new TrialBundleLayout();

	/**
	 * Returns the field as stored; unlike Trial.getPlotIdentOption there is no DEFAULT_IF_NULL
	 * fallback, so it returns null after setPlotIdentOption(null).
	 */
	public PlotIdentOption getPlotIdentOption() {
		return plotIdentOption;
	}
	public void setPlotIdentOption(PlotIdentOption v) {
		this.plotIdentOption = v;
	}

	public TrialBundleLayout getTrialBundleLayout() {
		return trialBundleLayout;
	}
	public void setTrialBundleLayout(TrialBundleLayout trialBundleLayout) {
		this.trialBundleLayout = trialBundleLayout;
	}

	public String getTrialBundleNote() {
		return trialBundleNote;
	}
	public void setTrialBundleNote(String trialBundleNote) {
		this.trialBundleNote = trialBundleNote;
	}

	public String getTrialBundleTypeName() {
		return trialBundleTypeName;
	}
	public void setTrialBundleTypeName(String trialBundleTypeName) {
		this.trialBundleTypeName = trialBundleTypeName;
	}

}
