/*
 * Splits a column-style trait name into trait name, instance number and specimen number, then
 * rebuilds an instance name through the given TraitNameStyle. A "#*" suffix marks all specimens as
 * -1. A "#n" suffix whose n starts with 1–9 gives specimen n. The style's pattern, applied to what
 * remains, supplies the instance number.
 */
package com.evlarix.kdsmart.db.entities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TraitNameAndInstanceParser {

	public static final String SPECIMEN_SUFFIX_PATTERN = "^(.*)#([1-9][0-9]*)$";
	public static final String ALL_SPECIMEN_SUFFIX_PATTERN = "^(.*)#(\\*)$";
	
	private final TraitNameStyle traitNameStyle;
	private final Pattern pattern;
	
	private final Pattern specimenSuffix = Pattern.compile(SPECIMEN_SUFFIX_PATTERN);
	private final Pattern allSpecimensSuffix = Pattern.compile(ALL_SPECIMEN_SUFFIX_PATTERN);

	
	public TraitNameAndInstanceParser(TraitNameStyle traitNameStyle) {
		this.traitNameStyle = traitNameStyle;
		this.pattern = traitNameStyle.getPattern();
	}

	public TraitNameStyle getTraitNameStyle() {
		return traitNameStyle;
	}
	
	public ParsedTraitName parseNameAndInstanceNumber(String inTraitName) {
		
		String rawTraitName = inTraitName;

		String traitName = rawTraitName;
		int instanceNumber = 1;
		// Zero means no specimen suffix was found.
		int specimenNumber = 0;

		{
			Matcher allSpecimensMatcher = allSpecimensSuffix.matcher(rawTraitName);
			if (allSpecimensMatcher.matches()) {
				rawTraitName =  allSpecimensMatcher.group(1);
				traitName = rawTraitName;
				specimenNumber = -1;
			}
		}
		
		{	// This may be a specimen number.
			Matcher m = specimenSuffix.matcher(rawTraitName);
			if (m.matches()) {
				rawTraitName =  m.group(1);
				traitName = rawTraitName;
				specimenNumber = Integer.parseInt(m.group(2));
			}
		}

		// On a match with a positive group number, the trimmed group 1 becomes the name and that
		// group gives the instance; a match with group number 0 or less keeps instance 1, and no
		// match uses the style's first instance number.
		final Matcher m = pattern.matcher(rawTraitName);
		if (m.matches()) {
			int groupNumber = traitNameStyle.getPatternInstanceGroupNumber();
			if (groupNumber > 0) {
				traitName = m.group(1).trim();
				instanceNumber = Integer.parseInt(m.group(groupNumber));
			}
		}
		else {
			instanceNumber = traitNameStyle.getFirstInstanceNumber();
		}

		String instanceName = traitNameStyle.makeTraitInstanceName(traitName, instanceNumber);
		return new ParsedTraitName(traitName, instanceNumber, instanceName, specimenNumber);
	}
}
