/*
 * Fills a format string with plot, subplot, column and row names. A trial's own names are used
 * first, with defaults set in the constructor as fallback.
 */
package com.evlarix.util;

import com.evlarix.kdsmart.db.entities.Trial;

public class NameProviderUtil {

	private String setNameForPlot = "";
	private String setNameForSubplot = "";
	private String setNameForColumn = "";
	private String setNameForRow = "";
	
	public NameProviderUtil(String setNameForPlot, String setNameForSubplot, String setNameForColumn,
			String setNameForRow) 
	{
		this.setNameForPlot = setNameForPlot;
		this.setNameForSubplot = setNameForSubplot;
		this.setNameForColumn = setNameForColumn;
		this.setNameForRow = setNameForRow;
		// Null defaults become empty strings, so the format never receives null from these fields.
		if(this.setNameForPlot==null) this.setNameForPlot = "";
		if(this.setNameForSubplot==null) this.setNameForSubplot = "";
		if(this.setNameForColumn==null) this.setNameForColumn = "";
		if(this.setNameForRow==null) this.setNameForRow = "";
	}
	
	/**
	 * Arguments go to String.format in the order plot, subplot, column, row. Example: "%3$s-%4$s"
	 * with trial column "Col", an empty trial row and default row "Row" gives "Col-Row". Names not
	 * used by the pattern are ignored.
	 */
	public String substituteNames(Trial trial,String unformattedString){
		if(trial==null){
			return String.format(unformattedString, setNameForPlot, setNameForSubplot, setNameForColumn, setNameForRow);
		}
		String trialNameForPlot = trial.getNameForPlot();
		String trialNameForSubplot = "";
		String trialNameForColumn = trial.getNameForColumn();
		String trialNameForRow = trial.getNameForRow();
		if(Check.isEmpty(trialNameForPlot)){
			trialNameForPlot = setNameForPlot;
		}
		// The subplot name always comes from the default, since the trial supplies none here.
		trialNameForSubplot = setNameForSubplot;
		if(Check.isEmpty(trialNameForColumn)){
			trialNameForColumn = setNameForColumn;
		}
		if(Check.isEmpty(trialNameForRow)){
			trialNameForRow = setNameForRow;
		}
		
		return String.format(unformattedString, trialNameForPlot, trialNameForSubplot, trialNameForColumn, trialNameForRow);
	}
}
