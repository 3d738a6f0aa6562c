/*
 * Maps one field trial to the ORMLite table Trial. Each @DatabaseField becomes a column,
 * @CsvColumn sets export headings and order, and @CopyOnImport tags the values copied when a trial
 * is imported. Loading the class runs a static check that the string defaults used in annotations
 * match enum constant names, and that the layout and plot-identification columns are wide enough
 * for their serialised forms, so a mismatch fails on first use. Identity rests on trialId alone.
 * Error placeholders are built by a factory and recognised by marker fields, and
 * getPlotColumnRowNames combines the naming fields with plotIdentSummary into one label.
 */
package com.evlarix.kdsmart.db.entities;

import com.evlarix.kdsmart.db.csvio.CsvColumn;
import com.evlarix.kdsmart.db.util.CopyOnImport;
import com.evlarix.kdsmart.db.util.PlotIdentSummaryDataPersister;
import com.evlarix.kdsmart.db.util.TrialLayoutDataPersister;
import com.evlarix.kdsmart.scoring.OrganismType;
import com.evlarix.util.Check;
import com.evlarix.util.ObjectUtil;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;
import java.util.Date;

@DatabaseTable(tableName = "Trial")
public class Trial 
extends KDSmartDbEntity
implements TrialComponent, Comparable<Trial>
{	

/**
 * Orders by trial name and breaks ties on the acronym, so two trials with the same name sort by
 * abbreviation.
 */
public final static Comparator<? super Trial> TRIAL_TITLE_COMPARATOR = new Comparator<Trial>() {
	@Override
	public int compare(Trial lhs, Trial rhs) {
		int rv = ObjectUtil.safeCompare(lhs.getTrialName(), rhs.getTrialName());
		if (0 == rv) {
			rv = ObjectUtil.safeCompareNullFirst(lhs.getTrialAcronym(), rhs.getTrialAcronym());
		}
		return rv;
	}
	
};
public final static Comparator<? super Trial> TRIAL_NAME_COMPARATOR = new Comparator<Trial>() {
	@Override
	public int compare(Trial lhs, Trial rhs) {
		return ObjectUtil.safeCompare(lhs.getTrialName(), rhs.getTrialName());
	}
};
/**
 * Compares the acronym only, so trials with equal acronyms compare as 0 whatever their names.
 */
public final static Comparator<? super Trial> TRIAL_ACRONYM_COMPARATOR = new Comparator<Trial>() {
	@Override
	public int compare(Trial lhs, Trial rhs) {
		return ObjectUtil.safeCompare(lhs.getTrialAcronym(), rhs.getTrialAcronym());
	}
};

public static final String EXPORT_HDG_TRIAL_NAME = "TrialName";
public static final String EXPORT_HDG_PLANTING_DATE = "PlantingDate";
public static final String EXPORT_HDG_TRAIT_NAME_STYLE = "TraitNameStyle";	

public static final String EXPORT_HDG_KDDART_URL = "KddartUrl";
public static final String EXPORT_HDG_KDDART_USERNAME = "KddartUsername";
public static final String EXPORT_HDG_TRIAL_TYPE = "TrialType";

public static final String COLNAME_TRIAL_ID = "TrialId";
public static final String COLNAME_ORGANISM_TYPE = "OrganismType";
public static final String COLNAME_TRIAL_NAME = "TrialName";
public static final String COLNAME_TRIAL_ACRONYM = "TrialAcronym";
public static final String COLNAME_TRIAL_LAYOUT ="TrialLayout";
public static final String COLNAME_TRAIT_NAME_STYLE = "TraitNameStyle";
public static final String COLNAME_PLOT_IDENT_SUMMARY = "PlotIdentSummary";
public static final String COLNAME_KDDART_URL ="KddartUrl";
public static final String COLNAME_KDDART_USERNAME ="KddartUsername";
public static final String COLNAME_TRIAL_TYPE ="TrialType";
public static final String COLNAME_PLANTING_DATE ="TrialPlantingDate";
public static final String COLNAME_NAME_FOR_PLOT = "NameForPlot";
public static final String COLNAME_NAME_FOR_COLUMN = "NameForColumn";
public static final String COLNAME_NAME_FOR_ROW = "NameForRow";
public static final String COLNAME_NAME_FOR_BLOCK = "NameForBlock";
public static final String COLNAME_NAME_FOR_TRIAL_NUMBER =  "KddartTrialNumber";
public static final String COLNAME_NAME_FOR_TRIAL_END_DATE = "TrialEndDate";


/**
 * Defaults are kept as strings because an annotation defaultValue must be a constant expression
 * and an enum's name() is not one; the static block checks they still match the enum constants.
 */
public static final String DEFAULT_PLOT_IDENT_OPTION = "Y_THEN_X";
public static final String DEFAULT_ORGANISM_TYPE = "GENERIC";

public static final String DEFAULT_TRAIT_NAME_STYLE_NAME = "TRAILING_COLON";
/**
 * Resolved during class initialisation, before the static block runs, so an unknown name fails
 * here with IllegalArgumentException.
 */
public static final TraitNameStyle DEFAULT_TRAIT_NAME_STYLE = TraitNameStyle.valueOf(DEFAULT_TRAIT_NAME_STYLE_NAME);

/**
 * Marker written into four text fields of an error trial; isErrorTrial tests for exactly those
 * four.
 */
public static final String ERROR = "ERROR";

/**
 * Static factory for a Trial marked as an error, carrying the message as its name.
 */
public static final Trial createErrorTrial(String errmsg) {
	return new Trial(errmsg);
}

/**
 * Column widths for the persister-backed layout and summary fields; each must be at least the
 * matching MAX_SERIALISATION_LENGTH, and the static block enforces this.
 */
public static final int TRIAL_LAYOUT_WIDTH = 120;
public static final int PLOT_IDENT_SUMMARY_WIDTH = 120;

public static final String FIELD_NAME_TRIAL_NAME = "trialName";
public static final String FIELD_NAME_TRIAL_NOTE = "trialNote";
public static final String FIELD_NAME_PLANTING_DATE = "trialPlantingDate";
/**
 * Pattern shared by both DATE_STRING date columns; only the day survives a save and reload, and
 * the time of day is lost.
 */
public static final String PLANTING_DATE_FORMAT = "yyyy-MM-dd";

static {
	// Any failed check throws from class initialisation, which surfaces as
	// ExceptionInInitializerError on first use of Trial.
	if (!DEFAULT_PLOT_IDENT_OPTION.equals(PlotIdentOption.DEFAULT_IF_NULL.name())) {
		throw new RuntimeException("DEFAULT_PLOT_IDENT_OPTION=" 
				+ DEFAULT_PLOT_IDENT_OPTION 
				+ " does not equal '" + PlotIdentOption.DEFAULT_IF_NULL.name() + "'");
	}
	if (!DEFAULT_ORGANISM_TYPE.equals(OrganismType.GENERIC.name())) {
		throw new RuntimeException("DEFAULT_ORGANISM_TYPE=" 
				+ DEFAULT_ORGANISM_TYPE 
				+ " does not equal '" + OrganismType.GENERIC.name() + "'");
	}
	if (!DEFAULT_TRAIT_NAME_STYLE_NAME.equals(TraitNameStyle.TRAILING_COLON.name())) {
		throw new RuntimeException("DEFAULT_TRAIT_NAME_STYLE=" 
				+ DEFAULT_TRAIT_NAME_STYLE_NAME 
				+ " does not equal '" + TraitNameStyle.TRAILING_COLON.name() + "'");
	}
	
	// If this check were skipped, a serialised layout could be longer than the declared column
	// width.
	if (TRIAL_LAYOUT_WIDTH < TrialLayout.MAX_SERIALISATION_LENGTH) {
		throw new RuntimeException("TRIAL_LAYOUT_WIDTH=" + TRIAL_LAYOUT_WIDTH + " is less than "
				+ " TrialLayout.MAX_SERIALISATION_LENGTH=" + TrialLayout.MAX_SERIALISATION_LENGTH);
	}
	
	if (PLOT_IDENT_SUMMARY_WIDTH < PlotIdentSummary.MAX_SERIALISATION_LENGTH) {
		throw new RuntimeException("PLOT_IDENT_SUMMARY_WIDTH=" + PLOT_IDENT_SUMMARY_WIDTH + " is less than "
				+ " PlotIdentSummary.MAX_SERIALISATION_LENGTH=" + PlotIdentSummary.MAX_SERIALISATION_LENGTH);
	}
	
}

	/**
	 * Generated on insert. Until then it stays 0, so all unsaved trials are equal under equals and
	 * share one hash code.
	 */
	@DatabaseField(canBeNull=false, generatedId=true, columnName = COLNAME_TRIAL_ID)
	private int trialId;

	@CsvColumn(order=1, exportAs=EXPORT_HDG_TRIAL_NAME)
	@DatabaseField(canBeNull=false, columnName = COLNAME_TRIAL_NAME)
	private String trialName;

	@CopyOnImport("Trial Abbreviation")
	@CsvColumn(order=2, exportAs="Abbreviation")
	@DatabaseField(canBeNull=true, columnName = COLNAME_TRIAL_ACRONYM, defaultValue="")
	private String trialAcronym = "";

	@CopyOnImport("Trial Planting Date")
	@CsvColumn(order=3, exportAs=EXPORT_HDG_PLANTING_DATE)
	@DatabaseField(canBeNull=true, columnName = COLNAME_PLANTING_DATE,
			dataType= DataType.DATE_STRING, format=PLANTING_DATE_FORMAT)
	private Date trialPlantingDate;
	
	@CopyOnImport("Trial Type")
	@CsvColumn(order=4, exportAs="TrialType")
	@DatabaseField(canBeNull=true, columnName = COLNAME_TRIAL_TYPE, defaultValue="")
	private String  trialType = "";
	
	@CopyOnImport("KDDart Url")
	@CsvColumn(order=5, exportAs="KddartUrl")
	@DatabaseField(canBeNull=true, columnName = COLNAME_KDDART_URL, defaultValue="")
	private String kddartUrl = "";

	@CopyOnImport("KDDart Username")
	@CsvColumn(order=6, exportAs="KddartUsername")
	@DatabaseField(canBeNull=true, columnName = COLNAME_KDDART_USERNAME, defaultValue="")
	private String kddartUsername = "";
	
	@CopyOnImport("Trial Note")
	@CsvColumn(order=7, exportAs="Note")
	@DatabaseField(canBeNull=true, columnName = "TrialNote", defaultValue="", width=1023)
	private String  trialNote = "";
	
	@CopyOnImport("Name for Column")
	@CsvColumn(order=8, exportAs="ColumnName")
	@DatabaseField(canBeNull=true, columnName = COLNAME_NAME_FOR_COLUMN, defaultValue="Column")
	private String nameForColumn = "Column";
	
	@CopyOnImport("Name for Row")
	@CsvColumn(order=9, exportAs="RowName")
	@DatabaseField(canBeNull=true, columnName = COLNAME_NAME_FOR_ROW, defaultValue="Row")
	private String nameForRow = "Row";
	
	@CopyOnImport("Name for Block")
	@CsvColumn(order=10, exportAs="BlockName")
	@DatabaseField(canBeNull=true, columnName = COLNAME_NAME_FOR_BLOCK, defaultValue="Block")
	private String nameForBlock = "Block";
	
	@CopyOnImport("Name for Plot")
	@CsvColumn(order=11, exportAs="PlotName")
	@DatabaseField(canBeNull=true, columnName = COLNAME_NAME_FOR_PLOT, defaultValue="Plot")
	private String nameForPlot = "Plot";

	/**
	 * The constant default keeps the column non-null in the table; getPlotIdentOption also
	 * substitutes DEFAULT_IF_NULL if the in-memory field is null.
	 */
	@CopyOnImport("Plot Identification")
	@DatabaseField(canBeNull=false, columnName = "PlotIdentOption", defaultValue=DEFAULT_PLOT_IDENT_OPTION)
	private PlotIdentOption plotIdentOption
	                        = PlotIdentOption.DEFAULT_IF_NULL;

	/**
	 * Stored as text through TrialLayoutDataPersister, in a column TRIAL_LAYOUT_WIDTH characters
	 * wide.
	 */
	@CopyOnImport("Trial Layout")
	@DatabaseField(canBeNull=true, columnName = COLNAME_TRIAL_LAYOUT, width=TRIAL_LAYOUT_WIDTH, persisterClass=TrialLayoutDataPersister.class)
	private TrialLayout trialLayout = new TrialLayout(); // avoid NPE

	@CopyOnImport("Organism Type")
	@CsvColumn(order=12, exportAs="Organism")
	@DatabaseField(canBeNull=false, columnName = COLNAME_ORGANISM_TYPE, defaultValue=DEFAULT_ORGANISM_TYPE)
	private OrganismType organismType
	                   = OrganismType.GENERIC;
	
	/**
	 * Nullable; when set, getTrialNameAndNumber appends it to the name.
	 */
	@DatabaseField(canBeNull=true, columnName = COLNAME_NAME_FOR_TRIAL_NUMBER)
	private Integer trialNumber;

	@DatabaseField(canBeNull=true, columnName = COLNAME_NAME_FOR_TRIAL_END_DATE, dataType=DataType.DATE_STRING, format=Trial.PLANTING_DATE_FORMAT)
	private Date trialEndDate;

	public String getNameForBlock() {
		return nameForBlock;
	}
	
	/**
	 * Unlike the column, row and plot setters, a null argument is stored as-is rather than
	 * replaced by a default name.
	 */
	public void setNameForBlock(String nameForBlock) {
		this.nameForBlock = nameForBlock;
	}

	public Integer getTrialNumber() {
		return trialNumber;
	}

	public void setTrialNumber(Integer trialNumber) {
		this.trialNumber = trialNumber;
	}
	
	public Date getTrialEndDate() {
		return trialEndDate;
	}

	public void setTrialEndDate(Date trialEndDate) {
		this.trialEndDate = trialEndDate;
	}

	@CopyOnImport("Trait Name Style")
	@CsvColumn(order=3, exportAs=EXPORT_HDG_TRAIT_NAME_STYLE)
	@DatabaseField(canBeNull=true, columnName = COLNAME_TRAIT_NAME_STYLE, defaultValue=DEFAULT_TRAIT_NAME_STYLE_NAME)
	private TraitNameStyle traitNameStyle
	                      = DEFAULT_TRAIT_NAME_STYLE;
	
	
	/**
	 * Can be replaced through setPlotIdentSummary, including with null; getPlotColumnRowNames has
	 * a separate branch for the null case.
	 */
	@DatabaseField(canBeNull=true, columnName = COLNAME_PLOT_IDENT_SUMMARY, defaultValue="", width=PLOT_IDENT_SUMMARY_WIDTH, persisterClass=PlotIdentSummaryDataPersister.class)
	private PlotIdentSummary plotIdentSummary = new PlotIdentSummary();
	
	public Trial() { 
		// For ORMLite
	}

	/**
	 * Builds an error placeholder: the id becomes Integer.MIN_VALUE, the message goes into the
	 * name so toString shows it, and four text fields get the ERROR marker while nameForBlock
	 * keeps its default.
	 */
	private Trial(String errmsg) {
		this.trialId = Integer.MIN_VALUE;
		this.trialName = errmsg;
		this.trialAcronym = ERROR;
		this.nameForPlot = ERROR;
		this.nameForColumn = ERROR;
		this.nameForRow = ERROR;
	}
	
	/**
	 * Judged by the four markers, not by the id, so a saved trial whose acronym and plot, column
	 * and row names are all literally ERROR also counts as an error trial.
	 */
	public boolean isErrorTrial() {
		return ERROR.equals(trialAcronym)
				&&
			ERROR.equals(nameForPlot)
				&&
			ERROR.equals(nameForColumn)
				&&
			ERROR.equals(nameForRow);
	}
	
	@Override
	public int hashCode() {
		// Matches equals, which also uses only trialId; changing the id of a trial held in a
		// hash-based collection leaves it under its old hash.
		return Integer.valueOf(trialId).hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof Trial)) return false;
		
		return trialId == ((Trial) o).trialId;
	}

	@Override
	public String toString() {
		// For an error trial this is the message passed to createErrorTrial.
		return trialName;
	}
	
	///////////// TrialComponent ///////////////////
	
	@Override
	public int getTrialId() {
		return trialId;
	}
	
	@Override
	public void setTrialId(int v) {
		trialId = v;
	}
	
	///////////// End TrialComponent ///////////////////

	///////////// KDSmartDbEntity ///////////////////
	
	@Override
	public int getEntityId() {
		return trialId;
	}
	
	///////////// End KDSmartDbEntity ///////////////
	
	public String getTrialName() {
		return trialName;
	}
	
	/**
	 * Appends the number after the separator only when one is set; for name Wheat, number 3 and
	 * separator " #", the result is "Wheat #3", and with no number it is just "Wheat".
	 */
	public String getTrialNameAndNumber(String separator) {
		if(trialNumber == null) {
			return trialName;
		}
		else {
			return trialName + separator + trialNumber;
		}
	}

	public void setTrialName(String v) {
		trialName = v;
	}
	
	public String getTrialAcronym() {
		return trialAcronym;
	}
	
	public void setTrialAcronym(String v) {
		trialAcronym = v;
	}

	public Date getTrialPlantingDate() {
		return trialPlantingDate;
	}

	public void setTrialPlantingDate(Date trialPlantingDate) {
		this.trialPlantingDate = trialPlantingDate;
	}

	public String getTrialNote() {
		return trialNote;
	}
	
	public void setTrialNote(String v) {
		this.trialNote = v;
	}
	

	public String getNameForColumn() {
		return nameForColumn;
	}

	public void setNameForColumn(String s) {
		// Null falls back to the default name, so after this setter the getter does not return
		// null; an empty string is kept as given.
		this.nameForColumn = (s == null) ?  "Column" : s;
	}
	
	public String getNameForRow() {
		return nameForRow;
	}
	
	public void setNameForRow(String s) {
		this.nameForRow = (s == null) ? "Row" : s;
	}

	public String getNameForPlot() {
		return nameForPlot;
	}

	public void setNameForPlot(String s) {
		this.nameForPlot = (s == null) ? "Plot" : s;
	}
	
	public PlotIdentOption getPlotIdentOption() {
		// Reads through a null field, so callers get DEFAULT_IF_NULL even after
		// setPlotIdentOption(null).
		return plotIdentOption != null ? plotIdentOption : PlotIdentOption.DEFAULT_IF_NULL;
	}
	public void setPlotIdentOption(PlotIdentOption v) {
		this.plotIdentOption = v;
	}
	
	public OrganismType getOrganismType() {
		return organismType;
	}

	public void setOrganismType(OrganismType organismType) {
		this.organismType = organismType;
	}

	public TrialLayout getTrialLayout() {
		return trialLayout;
	}
	
	public void setTrialLayout(TrialLayout v) {
		this.trialLayout = v;
	}
	
	public TraitNameStyle getTraitNameStyle() {
		return traitNameStyle;
	}
	
	public void setTraitNameStyle(TraitNameStyle v) {
		this.traitNameStyle = v;
	}
	
	/**
	 * Builds a label from the plot, column and row names, joined by separator, with names that
	 * Check.isEmpty rejects skipped. If a summary is present, a "-" stands for each part the
	 * summary lacks. For example, a summary without a plot but with X and Y, plus separator ",",
	 * gives "-,Column,Row".
	 */
	public String getPlotColumnRowNames(String separator) {
		StringBuilder sb = new StringBuilder();
		
		// Starts empty so the first name has no leading separator; it becomes separator once any
		// name has been appended.
		String sep = "";
		// Without a summary, the three configured names are listed and no "-" placeholders appear.
		if (null==plotIdentSummary) {
			if (appendOne(sb, sep, getNameForPlot())) {
				sep = separator;
			}
			if (appendOne(sb, sep, getNameForColumn())) {
				sep = separator;
			}
			if (appendOne(sb, sep, getNameForRow())) {
				sep = separator;
			}
		}
		else {			
			// The "-" placeholder is never empty, so whatever follows it is always preceded by the
			// separator.
			if (appendOne(sb, sep, plotIdentSummary.hasPlot() ? getNameForPlot() : "-")) {
				sep = separator;
			}

			// When the summary is used for blocks, column and row names are appended without
			// consulting hasX or hasY, and the method returns early.
			if (plotIdentSummary.getIsUsedForBlocks()) {
				if (appendOne(sb, sep, getNameForColumn())) {
					sep = separator;
				}
				if (appendOne(sb, sep, getNameForRow())) {
					sep = separator;
				}
				return sb.toString();
			}
			
			if (appendOne(sb, sep, plotIdentSummary.hasX() ? getNameForColumn() : "-")) {
				sep = separator;
			}
			if (appendOne(sb, sep, plotIdentSummary.hasY() ? getNameForRow() : "-")) {
				sep = separator;
			}
		}
		return sb.toString();
	}
	
	private boolean appendOne(StringBuilder sb, String sep, String name) {
		// Returning false lets the caller keep sep unchanged, so a skipped name leaves no doubled
		// separator.
		if (Check.isEmpty(name)) {
			return false;
		}
		sb.append(sep).append(name);
		return true;
	}
	
	public void setPlotIdentSummary(PlotIdentSummary v) {
		this.plotIdentSummary = v;
	}

	public PlotIdentSummary getPlotIdentSummary() {
		return plotIdentSummary;
	}

	public String getTrialType() {
		return trialType;
	}

	public void setTrialType(String trialType) {
		this.trialType = trialType;
	}

	public String getKddartUrl() {
		return kddartUrl;
	}

	public void setKddartUrl(String kddartUrl) {
		this.kddartUrl = kddartUrl;
	}

	public String getKddartUsername() {
		return kddartUsername;
	}

	public void setKddartUsername(String kddartUsername) {
		this.kddartUsername = kddartUsername;
	}

	@Override
	public int compareTo(Trial o) {
		// Case-insensitive on name only, ignoring acronym and id, so two trials whose names differ
		// only in case compare as 0 even though equals is false; a null name on either side throws
		// NullPointerException.
		return trialName.compareToIgnoreCase(o.getTrialName());
	}

}
