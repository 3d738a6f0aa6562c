package com.evlarix.kdsmart.kdxs;

import com.evlarix.kdsmart.db.KDSmartDatabase;

/**
 * Imports work packages into the KDSmartDatabase of this device. As on KDSmart, a package whose
 * trial name is already in the database is refused rather than merged.
 */
public class DatabaseWorkPackageImporter extends WorkPackageImporter {

	/**
	 * Elapsed days are stored as whole numbers from database version 24 on.
	 */
	private static final int FIRST_VERSION_WITH_INTEGER_ELAPSED_DAYS = 24;

	private final KDSmartDatabase kdsdb;

	public DatabaseWorkPackageImporter(KDSmartDatabase kdsdb, WorkPackageImportHelper helper) {
		super(kdsdb, helper);
		this.kdsdb = kdsdb;
	}

	@Override
	protected boolean elapsedDaysShouldBeInteger() {
		return kdsdb.getDatabaseVersion() >= FIRST_VERSION_WITH_INTEGER_ELAPSED_DAYS;
	}

	/**
	 * Nothing to prepare: the helper keeps no per-trial state, and the attachment folders are
	 * asked for with the trial id.
	 */
	@Override
	protected void prepareImportHelper(int trialId) {
	}

	@Override
	protected boolean isRunningOnKDSmart() {
		return true;
	}
}
