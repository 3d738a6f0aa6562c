package com.evlarix.kdsmart.db.entities;

/**
 * The kind of entity in the external trial database that a TrialAttribute came from. It is stored
 * and written to JSON by name, so a constant must not be renamed.
 */
public enum SourceEntityReference {
	TRIAL,
	;
}
