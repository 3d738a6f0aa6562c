package com.evlarix.kdsmart.kdxs;

import com.evlarix.kdsmart.db.KDSmartPreferencesProvider;
import com.evlarix.kdsmart.db.entities.TraitValueTypeResourceProvider;
import com.evlarix.util.LogProvider;

import java.io.File;
import java.io.IOException;

/**
 * What the exchange server asks of this device. Every result that is not a file goes back to the
 * exchange program as the JSON of a KdsmartServerResponse.
 */
public interface KDX2S_Api {

	/**
	 * Imports an uploaded work package zip. A null databaseTrial in the result means the trial was
	 * not imported; its errors say why.
	 */
	WorkPackage importData(String fileName, File file, KDSmartPreferencesProvider prefs)
			throws IOException, PackageImportException;

	/**
	 * Imports a work package posted as JSON. The package itself receives the outcome:
	 * databaseTrial, errors and warnings.
	 */
	void importWorkPackage(WorkPackage wp, KDSmartPreferencesProvider prefs)
			throws IOException, PackageImportException;

	KdsmartServerResponse createEmptyResponse();

	TrialInfo getTrialInfoFor(int trialId) throws IOException;

	/**
	 * An empty ids array lists every trial.
	 */
	KdsmartServerResponse getTrialInfos(int[] ids) throws IOException;

	KdsmartServerResponse getTagBundles() throws IOException;

	KdsmartServerResponse getTraitBundles() throws IOException;

	KdsmartServerResponse getTrialBundles() throws IOException;

	KdsmartServerResponse deleteTrials(int[] ids) throws IOException;

	KdsmartServerResponse getTraits() throws IOException;

	/**
	 * Traits still used by a trial are not deleted; they are reported in the warnings.
	 */
	KdsmartServerResponse deleteTraits(int[] ids) throws IOException;

	KdsmartServerResponse getTags() throws IOException;

	/**
	 * Tags still used by a trial are not deleted; they are reported in the warnings.
	 */
	KdsmartServerResponse deleteTags(int[] ids) throws IOException;

	/**
	 * @return the 4-digit lockdown code, or null when unlocked
	 */
	String getLockdownMode() throws IOException;

	/**
	 * @param code 4 digits to lock, or null to unlock
	 * @throws IllegalArgumentException if the code is not accepted
	 */
	void setLockdownMode(String code);

	/**
	 * Exports a trial into a zip file that the caller deletes once it has been sent.
	 * @throws java.io.FileNotFoundException if there is no such trial
	 */
	File getTrialCollectionDetails(int trialId, LogProvider logProvider,
			TraitValueTypeResourceProvider traitValueTypeResourceProvider,
			KDSmartPreferencesProvider prefs) throws IOException;
}
