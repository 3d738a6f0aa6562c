package com.evlarix.kdsmart.db.entities;

/**
 * An entity that belongs to one trial through its trialId.
 */
public interface TrialComponent {

	/**
	 * The entity's own generated id, not the trial's.
	 */
	int getEntityId();

	int getTrialId();

	void setTrialId(int trialId);
}
