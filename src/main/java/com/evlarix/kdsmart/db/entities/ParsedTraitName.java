package com.evlarix.kdsmart.db.entities;

/**
 * A trait heading split up by TraitNameAndInstanceParser.
 */
public class ParsedTraitName {

	public final String traitName;
	public final int instanceNumber;
	/**
	 * The trait instance name as the trial's TraitNameStyle builds it.
	 */
	public final String instanceName;
	/**
	 * -1 for "#*" (all specimens), n for "#n", 0 when there is no specimen suffix.
	 */
	public final int specimenNumber;

	public ParsedTraitName(String traitName, int instanceNumber, String instanceName, int specimenNumber) {
		this.traitName = traitName;
		this.instanceNumber = instanceNumber;
		this.instanceName = instanceName;
		this.specimenNumber = specimenNumber;
	}
}
