/*
 * Stores one named text value for a trial as a row of the ORMLite table TrialAttribute, linked
 * back through trialId and optionally to the source entity it came from. Both link columns are
 * indexed, and attributes sort by name.
 */
package com.evlarix.kdsmart.db.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TrialAttribute")
public class TrialAttribute implements TrialComponent, Comparable<TrialAttribute> {

	public static final String COLNAME_TRIAL_ID = "TrialId";
	public static final String COLNAME_ENTITY_REFERENCE = "SourceEntityReference";

	@DatabaseField(columnName = "TrialAttributeId", generatedId = true)
    private int trialAttributeId;

	@DatabaseField(columnName = "TrialAttributeName")
    private String trialAttributeName;

	@DatabaseField(columnName = "TrialAttributeValue")
    private String trialAttributeValue;
    
	/**
	 * A plain int column holding Trial's trialId rather than an ORMLite foreign object, so the
	 * link is set with setTrialId.
	 */
	@DatabaseField(columnName = COLNAME_TRIAL_ID, index = true)
    private int trialId;

	/**
	 * The field is named sourceEntityReference but is reached through getKddartEntityReference and
	 * setKddartEntityReference.
	 */
	@DatabaseField(columnName = COLNAME_ENTITY_REFERENCE, index = true)
    private SourceEntityReference sourceEntityReference;

    public SourceEntityReference getKddartEntityReference() {
		return sourceEntityReference;
	}

	public void setKddartEntityReference(SourceEntityReference kddartEntityReference) {
		this.sourceEntityReference = kddartEntityReference;
	}

	@Override
    public String toString() {
    	return trialAttributeName;
    }

	public int getTrialAttributeId() {
		return trialAttributeId;
	}

	public void setTrialAttributeId(int id) {
		this.trialAttributeId = id;
	}

	public String getTrialAttributeName() {
		return trialAttributeName;
	}

	public void setTrialAttributeName(String trialAttributeName) {
		this.trialAttributeName = trialAttributeName;
	}

	public String getTrialAttributeValue() {
		return trialAttributeValue;
	}

	public void setTrialAttributeValue(String trialAttributeValue) {
		this.trialAttributeValue = trialAttributeValue;
	}

	@Override
	public int getEntityId() {
		return trialAttributeId;
	}

	@Override
	public int getTrialId() {
		return trialId;
	}

	@Override
	public void setTrialId(int trialId) {
		this.trialId = trialId;
	}

	@Override
	public int compareTo(TrialAttribute another) {
		// Case-sensitive, unlike Trial.compareTo, and throws NullPointerException if either
		// attribute's name is null.
		return this.trialAttributeName.compareTo(another.trialAttributeName);
	}
}
