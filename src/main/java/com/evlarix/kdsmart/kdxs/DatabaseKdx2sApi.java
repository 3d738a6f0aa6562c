package com.evlarix.kdsmart.kdxs;

import com.evlarix.kdsmart.db.EnvironmentProvider;
import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.KDSmartPreferencesProvider;
import com.evlarix.kdsmart.db.SampleGroupChoice;
import com.evlarix.kdsmart.db.TrialExportParams;
import com.evlarix.kdsmart.db.csvio.KDSmartUriDocFileProvider;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.TagBundle;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitBundle;
import com.evlarix.kdsmart.db.entities.TraitValueTypeResourceProvider;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialBundle;
import com.evlarix.kdsmart.db.util.ExportOutputHelper;
import com.evlarix.kdsmart.db.util.TrialDetailsExporter.ExportFor;
import com.evlarix.util.Either;
import com.evlarix.util.LogProvider;
import com.evlarix.util.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Predicate;

/**
 * The exchange server's view of a KDSmartDatabase: listings, deletions, imports of work packages
 * and exports of trials. Each import uses its own importer and import helper.
 * <p>
 * The lockdown code is held by this object only: it lasts as long as the server runs.
 */
public class DatabaseKdx2sApi implements KDX2S_Api {

	private static final String TAG = DatabaseKdx2sApi.class.getSimpleName();

	private final KDSmartDatabase kdsdb;
	private final LogProvider logProvider;
	private final EnvironmentProvider environmentProvider;

	private volatile String lockdownCode;

	public DatabaseKdx2sApi(KDSmartDatabase kdsdb, LogProvider logProvider,
			EnvironmentProvider environmentProvider)
	{
		this.kdsdb = kdsdb;
		this.logProvider = logProvider;
		this.environmentProvider = environmentProvider;
	}

	private WorkPackageImporter createImporter() {
		return new DatabaseWorkPackageImporter(kdsdb, new DatabaseWorkPackageImportHelper(kdsdb, logProvider));
	}

	/**
	 * The package zip is closed once the import, including its attachments, is done.
	 */
	@Override
	public WorkPackage importData(String fileName, File file, KDSmartPreferencesProvider prefs)
			throws PackageImportException
	{
		logProvider.i(TAG, "importData: " + fileName + " (" + file.length() + " bytes)");
		WorkPackage workPackage = createImporter().importFile(
				Either.<File,KDSmartUriDocFileProvider>left(file), logProvider, environmentProvider);
		if (workPackage.zipFile != null) {
			try {
				workPackage.zipFile.close();
			} catch (IOException e) {
				logProvider.w(TAG, "importData: closing " + fileName, e);
			}
		}
		forgetRolledBackTrial(workPackage);
		return workPackage;
	}

	@Override
	public void importWorkPackage(WorkPackage wp, KDSmartPreferencesProvider prefs)
			throws PackageImportException
	{
		createImporter().importWorkPackage(wp, environmentProvider);
		forgetRolledBackTrial(wp);
	}

	/**
	 * The import batch is committed only when no error was collected. A step after the trial's
	 * (traits, tags, bundles) can still add one, and then the trial is gone again.
	 */
	private static void forgetRolledBackTrial(WorkPackage wp) {
		if (! wp.errors.isEmpty()) {
			wp.databaseTrial = null;
		}
	}

	/**
	 * Every reply names the database version and KDSmart version of this device.
	 */
	@Override
	public KdsmartServerResponse createEmptyResponse() {
		KdsmartServerResponse response = new KdsmartServerResponse();
		response.databaseVersion = kdsdb.getDatabaseVersion();
		response.kdsmartVersion = kdsdb.getKdsmartVersionCode();
		return response;
	}

	@Override
	public TrialInfo getTrialInfoFor(int trialId) throws IOException {
		return kdsdb.getTrialInfo(trialId);
	}

	/**
	 * Ids with no trial are reported in the warnings.
	 */
	@Override
	public KdsmartServerResponse getTrialInfos(int[] ids) throws IOException {
		KdsmartServerResponse response = createEmptyResponse();
		if (ids.length == 0) {
			for (Trial trial : kdsdb.getTrials()) {
				response.trialInfos.add(kdsdb.getTrialInfo(trial.getTrialId()));
			}
		}
		else {
			for (int id : ids) {
				TrialInfo trialInfo = kdsdb.getTrialInfo(id);
				if (trialInfo == null) {
					addWarning(response, "No trial with id " + id);
				}
				else {
					response.trialInfos.add(trialInfo);
				}
			}
		}
		return response;
	}

	/**
	 * A bundle's members are not part of its JSON, so each bundle is given as its name and a list
	 * of its members, the shape of WorkPackage.tagBundleMap.
	 */
	@Override
	public KdsmartServerResponse getTagBundles() throws IOException {
		KdsmartServerResponse response = createEmptyResponse();
		response.tagBundles = new LinkedHashMap<>();
		for (TagBundle bundle : kdsdb.getTagBundles(null)) {
			response.tagBundles.put(bundle.getBundleName(), new ArrayList<>(bundle.getMembers()));
		}
		return response;
	}

	/**
	 * As getTagBundles, with the shape of WorkPackage.traitBundleMap.
	 */
	@Override
	public KdsmartServerResponse getTraitBundles() throws IOException {
		KdsmartServerResponse response = createEmptyResponse();
		response.traitBundles = new LinkedHashMap<>();
		for (TraitBundle bundle : kdsdb.getTraitBundles(null)) {
			response.traitBundles.put(bundle.getBundleName(), new ArrayList<>(bundle.getMembers()));
		}
		return response;
	}

	@Override
	public KdsmartServerResponse getTrialBundles() throws IOException {
		KdsmartServerResponse response = createEmptyResponse();
		response.trialBundles = new LinkedHashMap<>();
		for (TrialBundle bundle : kdsdb.getTrialBundles(null)) {
			response.trialBundles.put(bundle.getBundleName(), new ArrayList<>(bundle.getMembers()));
		}
		return response;
	}

	/**
	 * Ids with no trial are reported in the warnings; the other trials are deleted with everything
	 * that belongs to them.
	 */
	@Override
	public KdsmartServerResponse deleteTrials(int[] ids) throws IOException {
		KdsmartServerResponse response = createEmptyResponse();
		List<Integer> toDelete = new ArrayList<>();
		for (int id : new LinkedHashSet<>(asList(ids))) {
			if (kdsdb.getTrial(id) == null) {
				addWarning(response, "No trial with id " + id);
			}
			else {
				toDelete.add(id);
			}
		}
		if (! toDelete.isEmpty()) {
			kdsdb.deleteTrials(asArray(toDelete));
		}
		response.deletedIds = toDelete;
		return response;
	}

	@Override
	public KdsmartServerResponse getTraits() throws IOException {
		KdsmartServerResponse response = createEmptyResponse();
		response.traits = kdsdb.getTraits();
		return response;
	}

	/**
	 * A trait that a trial still uses is refused, and so is an unknown id; both are reported in
	 * the warnings. The rest are deleted.
	 */
	@Override
	public KdsmartServerResponse deleteTraits(int[] ids) throws IOException {
		KdsmartServerResponse response = createEmptyResponse();
		Set<Integer> idSet = new LinkedHashSet<>(asList(ids));
		Map<Integer,Set<Trial>> trialsByTraitId = kdsdb.getTrialsUsedByTraitId(idSet);

		List<Integer> toDelete = new ArrayList<>();
		for (Integer id : idSet) {
			Trait trait = kdsdb.getTrait(id);
			if (trait == null) {
				addWarning(response, "No trait with id " + id);
			}
			else {
				Set<Trial> trials = trialsByTraitId.get(id);
				if (trials.isEmpty()) {
					toDelete.add(id);
				}
				else {
					addWarning(response, "Trait " + trait.getTraitName() + " (id " + id
							+ ") is used by " + trialNames(trials));
				}
			}
		}
		if (! toDelete.isEmpty()) {
			kdsdb.deleteTraits(asArray(toDelete));
		}
		response.deletedIds = toDelete;
		return response;
	}

	@Override
	public KdsmartServerResponse getTags() throws IOException {
		KdsmartServerResponse response = createEmptyResponse();
		response.tags = kdsdb.getTags();
		return response;
	}

	/**
	 * As deleteTraits, for tags.
	 */
	@Override
	public KdsmartServerResponse deleteTags(int[] ids) throws IOException {
		KdsmartServerResponse response = createEmptyResponse();
		Set<Integer> idSet = new LinkedHashSet<>(asList(ids));
		Map<Integer,Set<Trial>> trialsByTagId = kdsdb.getTrialsUsedByTagId(asArray(idSet));

		Map<Integer,Tag> tagById = new HashMap<>();
		for (Tag tag : kdsdb.getAllTags()) {
			tagById.put(tag.getTagId(), tag);
		}

		List<Integer> toDelete = new ArrayList<>();
		for (Integer id : idSet) {
			Tag tag = tagById.get(id);
			if (tag == null) {
				addWarning(response, "No tag with id " + id);
			}
			else {
				Set<Trial> trials = trialsByTagId.get(id);
				if (trials.isEmpty()) {
					toDelete.add(id);
				}
				else {
					addWarning(response, "Tag " + tag.getLabel() + " (id " + id
							+ ") is used by " + trialNames(trials));
				}
			}
		}
		if (! toDelete.isEmpty()) {
			kdsdb.deleteTags(asArray(toDelete));
		}
		response.deletedIds = toDelete;
		return response;
	}

	@Override
	public String getLockdownMode() {
		return lockdownCode;
	}

	@Override
	public void setLockdownMode(String code) {
		lockdownCode = code;
		logProvider.i(TAG, code == null ? "Unlocked" : "Locked");
	}

	/**
	 * Exports the trial in the KDSmart sample group as a work package zip (the format
	 * WorkPackageReader reads) into a temporary file. The database holds its own providers for the
	 * export, so the ones given here are not needed.
	 *
	 * @throws FileNotFoundException if there is no trial with that id
	 */
	@Override
	public File getTrialCollectionDetails(int trialId, LogProvider logProvider,
			TraitValueTypeResourceProvider traitValueTypeResourceProvider,
			KDSmartPreferencesProvider prefs) throws IOException
	{
		Trial trial = kdsdb.getTrial(trialId);
		if (trial == null) {
			throw new FileNotFoundException("No trial with id " + trialId);
		}

		TrialExportParams<File> params = new TrialExportParams<>(trial, null,
				hasSpecimens(trialId), ExportFor.KDXCHANGE, true, false);
		// The package must stay readable by WorkPackageReader.
		int databaseVersionForExport = Math.min(kdsdb.getDatabaseVersion(),
				WorkPackageReader.LATEST_SUPPORTED_VERSION);

		Pair<List<File>,Long> outputs = kdsdb.exportTrialDetails(databaseVersionForExport,
				SampleGroupChoice.KDSMART_SAMPLE_GROUP, params, new TemporaryFileOutputHelper(),
				false, null);

		File result = outputs.first.get(0);
		logProvider.i(TAG, "Trial#" + trialId + ": " + outputs.second + " samples exported to " + result.getPath());
		return result;
	}

	private boolean hasSpecimens(int trialId) throws IOException {
		final boolean[] found = new boolean[1];
		kdsdb.visitSpecimensForTrial(trialId, new Predicate<Specimen>() {
			@Override
			public boolean evaluate(Specimen specimen) {
				found[0] = true;
				// One is enough.
				return false;
			}
		});
		return found[0];
	}

	/**
	 * Creates each output as a new file in the temporary-file folder. The file name keeps the name
	 * the export gives, with a unique part added before the suffix.
	 */
	static class TemporaryFileOutputHelper implements ExportOutputHelper<File,File> {

		@Override
		public File getOutputFolder() {
			return new File(System.getProperty("java.io.tmpdir"));
		}

		@Override
		public File createOutput(File folder, String filename, String mimeType) throws IOException {
			int dot = filename.lastIndexOf('.');
			String prefix = dot > 0 ? filename.substring(0, dot) : filename;
			String suffix = dot > 0 ? filename.substring(dot) : null;
			return File.createTempFile(prefix + "-", suffix, folder);
		}

		@Override
		public OutputStream openOutputStream(File output) throws IOException {
			return new FileOutputStream(output);
		}
	}

	private static void addWarning(KdsmartServerResponse response, String warning) {
		if (response.warnings == null) {
			response.warnings = new ArrayList<>();
		}
		response.warnings.add(warning);
	}

	/**
	 * No quotes: the JSON writer would escape them.
	 */
	private static String trialNames(Set<Trial> trials) {
		StringBuilder sb = new StringBuilder(trials.size() == 1 ? "trial: " : "trials: ");
		String sep = "";
		for (Trial trial : trials) {
			sb.append(sep).append(trial.getTrialName());
			sep = ", ";
		}
		return sb.toString();
	}

	private static List<Integer> asList(int[] ids) {
		List<Integer> result = new ArrayList<>(ids.length);
		for (int id : ids) {
			result.add(id);
		}
		return result;
	}

	private static int[] asArray(Iterable<Integer> ids) {
		List<Integer> list = new ArrayList<>();
		for (Integer id : ids) {
			list.add(id);
		}
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; ++i) {
			result[i] = list.get(i);
		}
		return result;
	}
}
