package com.evlarix.kdsmart.db.entities;

import java.util.regex.Pattern;

/**
 * How the instance number of a trait is written into a trait instance name, such as a CSV
 * heading. It is stored by name, so TRAILING_COLON must keep that name (Trial checks it when it
 * loads).
 */
public enum TraitNameStyle {
	/**
	 * "Height:2" is instance 2 of the trait "Height". A name without ":n" is instance 1.
	 */
	TRAILING_COLON("^(.*):([0-9]+)$", 2, 1, ":"),
	;

	private final Pattern pattern;
	private final int patternInstanceGroupNumber;
	private final int firstInstanceNumber;
	private final String separator;

	TraitNameStyle(String regex, int patternInstanceGroupNumber, int firstInstanceNumber, String separator) {
		this.pattern = Pattern.compile(regex);
		this.patternInstanceGroupNumber = patternInstanceGroupNumber;
		this.firstInstanceNumber = firstInstanceNumber;
		this.separator = separator;
	}

	/**
	 * Matches a whole instance name. Group 1 holds the trait name.
	 */
	public Pattern getPattern() {
		return pattern;
	}

	/**
	 * The group of the pattern that holds the instance number.
	 */
	public int getPatternInstanceGroupNumber() {
		return patternInstanceGroupNumber;
	}

	/**
	 * The instance number of a name that does not match the pattern.
	 */
	public int getFirstInstanceNumber() {
		return firstInstanceNumber;
	}

	/**
	 * The name always carries the number, so it parses back to the same trait and instance:
	 * ("Height", 2) gives "Height:2".
	 */
	public String makeTraitInstanceName(String traitName, int instanceNumber) {
		return traitName + separator + instanceNumber;
	}
}
