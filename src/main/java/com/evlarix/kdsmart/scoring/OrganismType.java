package com.evlarix.kdsmart.scoring;

/**
 * The kind of organism a trial is about. It is stored and exported by name, so GENERIC must keep
 * that name (Trial checks it when it loads).
 */
public enum OrganismType {
	GENERIC("Generic"),
	;

	private final String nameForOrganismType;

	OrganismType(String nameForOrganismType) {
		this.nameForOrganismType = nameForOrganismType;
	}

	/**
	 * The display name, under which trials are grouped.
	 */
	public String getNameForOrganismType() {
		return nameForOrganismType;
	}
}
