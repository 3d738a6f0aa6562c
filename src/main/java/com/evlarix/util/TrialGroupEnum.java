/*
 * The fields by which trials can be grouped. Each field has a display name, used by lookup, and a
 * group name for trials with no value. getGroupName reads the chosen field from a trial and falls
 * back to the given default when the value is empty.
 */
package com.evlarix.util;

import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.scoring.OrganismType;

import java.util.Calendar;
import java.util.Date;

public enum TrialGroupEnum {

	TRIAL_TYPE("Trial type", "No Trial Type"), 
	TRIAL_KDDART_URL("Trial Kddart url", "No KDDart URL"), 
	TRIAL_ORGANISM_TYPE("Trial Organism type", "No Organism"), 
	/**
	 * Bundles are not read from a trial field, so getGroupName returns the default for this
	 * constant.
	 */
	TRIAL_BUNDLE("Trial Bundle", ""),
	TRIAL_PLANTING_DATE("Trial Planting year", "No Planting Year");

	private String strName;
	private String missingValueGroupName;
	
	private TrialGroupEnum(String strName, String missingValueGroupName) {
		this.strName = strName;
		this.missingValueGroupName = missingValueGroupName;
	}

	public String getStrName() {
		return strName;
	}

	public String getMissingValueGroupName() {
		return missingValueGroupName;
	}
	
	public String getGroupName(Trial t) {
		return getGroupName(t, missingValueGroupName);
	}
	
	public String getGroupName(Trial t, String defaultValue) {
		String result = null;
		
		switch (this) {
		case TRIAL_KDDART_URL:
			result = t.getKddartUrl();
			break;
		case TRIAL_ORGANISM_TYPE:
			OrganismType orgType = t.getOrganismType();
			if (orgType != null)
				result = orgType.getNameForOrganismType();
			break;
		case TRIAL_PLANTING_DATE:
			Date dt = t.getTrialPlantingDate();
			if (dt != null) {
				// Uses the default time zone, so the year is that of the date in local time; a
				// planting date in 2019 gives "2019".
				Calendar c = Calendar.getInstance();
				c.setTime(dt);
				result = Integer.toString(c.get(Calendar.YEAR));
			}
			break;
		case TRIAL_TYPE:
			result = t.getTrialType();
			break;
		default:
			break;
		}
		// An empty value, as judged by Check.isEmpty, is treated like a missing one.
		if (Check.isEmpty(result))
			result = defaultValue;
		return result;
	}
	
	/**
	 * Matches on the display name, ignoring case; returns null when nothing matches, and a null
	 * argument throws.
	 */
	public static TrialGroupEnum lookup(String s) {
		for (TrialGroupEnum e : TrialGroupEnum.values()) {
			if (s.equalsIgnoreCase(e.strName)) return e;
		}
		return null;
	}
}
