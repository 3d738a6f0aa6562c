/*
 * Reads a zipped work package into a WorkPackage, either from a File through ZipFile (read) or
 * from a document provider whose stream is reopened and scanned again for each part
 * (readKDSmartUriDocFile). Both paths first scan every entry: names containing "/attachments/" are
 * kept as attachment entries, version-folder entries set version numbers, and the rest are indexed
 * in entryByKey by EntryKey filename suffix. That index is instance state cleared at the start of
 * each read, so concurrent reads on one instance would share it. After the version check, a Gson
 * whose date format depends on exportVersion parses the trial info and entity lists.
 * copyAttachments is a later static step that writes the collected attachments into media folders
 * and records them in the database.
 */
package com.evlarix.kdsmart.kdxs;

import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.csvio.KDSmartUriDocFileProvider;
import com.evlarix.kdsmart.db.entities.MediaFileRecord;
import com.evlarix.kdsmart.db.entities.PackageHelper;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.util.JsonUtil;
import com.evlarix.kdsmart.kdxs.wpsupp.CombinedPlotStore;
import com.evlarix.util.Check;
import com.evlarix.util.Either;
import com.evlarix.util.LogProvider;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.collections15.Closure;

public class WorkPackageReader {

	/**
	 * Highest database version either read path accepts; a larger value makes both throw
	 * IOException after the scan.
	 */
	public static final int LATEST_SUPPORTED_VERSION = 36;

	/**
	 * Lets callers fail fast before reading: with the limit at 36, a value of 37 throws a
	 * RuntimeException, and 36 or less passes.
	 */
	public static final void initCheck(int kdsmartDatabaseVersion) {
		if (kdsmartDatabaseVersion > LATEST_SUPPORTED_VERSION) {
			throw new RuntimeException("WorkPackageReader doesn't know kdsmartDatabaseVersion=" + kdsmartDatabaseVersion);
		}
	}

	private static final String TAG = WorkPackageReader.class.getSimpleName();

	/**
	 * Filled by processZipEntry during the scan, where a later entry matching the same key
	 * replaces an earlier one. getZipEntry and both database-version readers look entries up here.
	 */
	private final Map<EntryKey,ZipEntry> entryByKey = new HashMap<>();

	/**
	 * Runs the scan, resolves the database version, then parses each part by reopening the
	 * provider stream and searching it from the start. An empty file or an unsupported version
	 * throws, while a missing or unreadable required part comes back as a Left with a message.
	 * Trait and tag bundles are optional and only fill their fields when found. Samples are read
	 * before the bundles, but their result is checked only after them.
	 */
	public Either<IOException, WorkPackage> readKDSmartUriDocFile(
			KDSmartUriDocFileProvider docFile, LogProvider logProvider) throws IOException,
			PackageImportException {
		// A zero or negative length throws instead of returning a Left, so callers must handle
		// both forms of failure.
		if (0 >= docFile.getDocFileLength()) {
			throw new PackageImportException("File is empty: " + docFile.getDocFileName());
		}

		final WorkPackage result = new WorkPackage(docFile);

		entryByKey.clear();
		// Fills attachmentEntries, the version fields and entryByKey. Later steps depend on all
		// three, so this must come first.
		Either<IOException, String> scanEither = buildEntryByKeyandCollectAttachmentsUri(docFile, result, logProvider);
		if (scanEither.isLeft())
			return Either.left(scanEither.left());

		// The version file is read only when no positive value came from a version-folder entry.
		// For example, an entry named "pkg/databaseVersion/36" sets 36 during the scan, and the
		// file is skipped.
		if (result.databaseVersion <= 0) {
			result.databaseVersion = readDatabaseVersionUri(docFile);
		}

		if (result.databaseVersion > LATEST_SUPPORTED_VERSION) {
			throw new IOException("Unsupported database version: " + result.databaseVersion);
		}

		String dateFormat = null;
		// An exportVersion above 2 selects this format with a zone offset. For 2 or less, null is
		// passed and the format is left to JsonUtil.
		if (result.exportVersion > 2) {
			dateFormat = "yyyy-MM-dd'T'HH:mm:ssZZ";
		}

		Gson gson = JsonUtil.newGsonBuilder(dateFormat)
				.create();

		Either<IOException, TrialInfo> trialInfoEither = readTrialInfoUri(docFile, gson);

		if (trialInfoEither.isRight())
			result.trialInfo = trialInfoEither.right();
		else
			return Either.left(new IOException("No Trial Info found"));


		// Each readListUri call opens a fresh stream and takes the first entry whose name ends
		// with the key's filename, so entryByKey is not consulted here.
		Either<IOException, List<Tag>> tagsEither = readListUri(docFile, EntryKey.TAGS, gson, new TypeToken<List<Tag>>() {});
		if (tagsEither.isRight())
			result.tags = tagsEither.right();
		else
			return Either.left(new IOException("Tags not found"));


		Either<IOException, List<Trait>> traitEither = readListUri(docFile, EntryKey.TRAITS, gson, new TypeToken<List<Trait>>() {});
		if (traitEither.isRight())
			result.traits = traitEither.right();
		else
			return Either.left(new IOException("Traits not found"));

		Either<IOException, List<TraitInstance>> traitInstanceEither = readListUri(docFile, EntryKey.TRAIT_INSTANCES, gson, new TypeToken<List<TraitInstance>>() {});
		if (traitInstanceEither.isRight())
			result.traitInstances = traitInstanceEither.right();
		else
			return Either.left(new IOException("TraitInstances not found"));

		Either<IOException, List<Plot>> plotEither = readListUri(docFile, EntryKey.PLOTS, gson, new TypeToken<List<Plot>>() {});
		if (plotEither.isRight())
			result.plots = plotEither.right();
		else
			return Either.left(new IOException("Plots not found"));

		Either<IOException, List<PlotAttributeValue>> plotAttrEither = readListUri(docFile, EntryKey.PLOT_ATTRIBUTE_VALUES, gson, new TypeToken<List<PlotAttributeValue>>() {});
		if (plotAttrEither.isRight())
			result.plotAttributeValues = plotAttrEither.right();
		else
			return Either.left(new IOException("Plots Attr not found"));

		// Must run after both plots and values are parsed. It names each value and hangs the
		// values on their plots, and an attribute id missing from the trial info aborts the whole
		// read.
		Either<IOException, String> setPlotAttributesEither = setPlotAttributeValuesToPlots(result.trialInfo, result.plots, result.plotAttributeValues);

		if (setPlotAttributesEither.isLeft())
			return Either.left(new IOException("Plot Attributes could not be set, Cant proceed"));


		Either<IOException, List<Specimen>> specimenEither = readListUri(docFile, EntryKey.SPECIMENS, gson, new TypeToken<List<Specimen>>() {});
		if (specimenEither.isRight())
			result.specimens = specimenEither.right();
		else
			return Either.left(new IOException("Specimens not found"));

		Either<IOException, List<SampleImpl>> sampleEither = readListUri(docFile, EntryKey.SAMPLES, gson, new TypeToken<List<SampleImpl>>() {});

		// A Left from either bundle read leaves the corresponding WorkPackage field as it was, so
		// a package without bundles still loads.
		Either<IOException, Map<String, List<Trait>>> traitBundleEither = readTraitBundles(docFile, gson, new TypeToken<Map<String, List<Trait>>>() {});
		Either<IOException, Map<String, List<Tag>>> tagBundleEither = readTagBundles(docFile, gson, new TypeToken<Map<String, List<Tag>>>() {});

		if(traitBundleEither.isRight())
			result.traitBundleMap = traitBundleEither.right();

		if(tagBundleEither.isRight())
			result.tagBundleMap = tagBundleEither.right();

		if (sampleEither.isRight())
			result.samples = sampleEither.right();
		else
			return Either.left(new IOException("Samples not found"));

		return Either.right(result);

	}

	/**
	 * Scans the provider stream for the first entry ending with the tag-bundle filename and parses
	 * it as a String-keyed map of tag lists. The reader wraps the zip stream, so it sees only that
	 * entry's data, and closing it in finally also closes the stream.
	 */
	private Either<IOException, Map<String, List<Tag>>> readTagBundles(
			KDSmartUriDocFileProvider docFile, Gson gson,
			TypeToken<Map<String, List<Tag>>> mapTypeToken) throws IOException {

		Either<IOException, InputStream> either = docFile.getInputStream();

		if(either.isRight()){

			InputStream inputS = either.right();
			ZipInputStream zipInputStream = new ZipInputStream(inputS);

			ZipEntry entry = null;
			while ((entry=zipInputStream.getNextEntry())!= null)
			{
				if ( entry.getName().endsWith(EntryKey.TAG_BUNDLES.filename)) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(zipInputStream));
					try {
						Type type = new TypeToken<Map<String, List<Tag>>>() {}.getType();
						final Map<String, List<Tag>> map = gson.fromJson(reader, type);
						return Either.right(map);
					} finally {
						closeReader(reader);
					}
				}
			}
			zipInputStream.close();


		} else {
			return Either.left(either.left());
		}
		return Either.left(new IOException("Could not find Trial Information"));

	}

	/**
	 * Same scan-and-parse as readTagBundles, but for the trait-bundle entry, giving a String-keyed
	 * map of trait lists.
	 */
	private Either<IOException, Map<String, List<Trait>>> readTraitBundles(KDSmartUriDocFileProvider docFile, Gson gson, TypeToken<Map<String, List<Trait>>> listTypeToken) throws IOException {

		Either<IOException, InputStream> either = docFile.getInputStream();
		if(either.isRight()){

			InputStream inputS = either.right();
			ZipInputStream zipInputStream = new ZipInputStream(inputS);

			ZipEntry entry = null;
			while ((entry=zipInputStream.getNextEntry())!= null)
			{
				if ( entry.getName().endsWith(EntryKey.TRAIT_BUNDLES.filename)) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(zipInputStream));

					try {
						Type type = new TypeToken<Map<String, List<Trait>>>() {}.getType();
						final Map<String, List<Trait>> map = gson.fromJson(reader, type);
						return Either.right(map);
					} finally {
						closeReader(reader);
					}
				}
			}
			zipInputStream.close();

		} else {
			return Either.left(either.left());
		}
		return Either.left(new IOException("Could not find Trial Information"));
	}

	/**
	 * Builds an id-to-name map from trialInfo.plotAttributes, then names and groups each value by
	 * plot id, and finally passes each plot its group, or null when it has none. Example: with
	 * attributes {5:"Row"} and values (plot 1, attr 5), (plot 1, attr 5), (plot 2, attr 5), plot 1
	 * gets two values, plot 2 gets one and plot 3 gets null. A value for attribute 7 returns a
	 * Left before any plot is touched, though earlier values in the list already carry their
	 * names.
	 */
	public Either<IOException, String> setPlotAttributeValuesToPlots(
			TrialInfo trialInfo, final List<Plot> plots,
			final List<PlotAttributeValue> values) {

		final Map<Integer, String> plotAttributeNameById = new HashMap<>();
		// Where two attributes share an id, the later one's name wins.
		for (PlotAttribute attribute : trialInfo.plotAttributes) {
			plotAttributeNameById
					.put(attribute.getPlotAttributeId(), attribute.getPlotAttributeName());
		}

		final Map<Integer, List<PlotAttributeValue>> plotAttributeListByPlotId = new HashMap<>();
		for (PlotAttributeValue v : values) {
			String plotAttributeName = plotAttributeNameById.get(v.getAttributeId());
			if (plotAttributeName == null)
				return Either.left(new IOException("Cant proceed Plot Attribute Name not found"));

			v.plotAttributeName = plotAttributeName;

			List<PlotAttributeValue> list = plotAttributeListByPlotId.get(v.getPlotId());
			if (list == null) {
				list = new ArrayList<>();
				plotAttributeListByPlotId.put(v.getPlotId(), list);
			}
			list.add(v);
		}

		for (Plot p : plots) {
			PackageHelper.setPlotAttributeValues(p, plotAttributeListByPlotId.get(p.getPlotId()));
		}
		return Either.right("It worked");

	}


	/**
	 * ZipFile variant, in which a missing part throws PackageImportException through getZipEntry
	 * instead of returning a Left. On success the ZipFile stays open inside the WorkPackage, which
	 * copyAttachments reads from later. Unlike the provider path, it attaches no plot attribute
	 * values to plots and reads no bundles.
	 */
	public Either<IOException, WorkPackage> read(File file, LogProvider logProvider)
			throws IOException, PackageImportException {

		if (0 >= file.length()) {
			throw new PackageImportException("File is empty: " + file.getPath());
		}

		ZipFile zipFile = new ZipFile(file);

		final WorkPackage result = new WorkPackage(zipFile);

		// A read that fails closes the zip, as no WorkPackage then carries it.
		try {
			entryByKey.clear();
			buildEntryByKeyAndCollectAttachments(zipFile, result, logProvider);

			if (result.databaseVersion <= 0) {
				result.databaseVersion = readDatabaseVersion(zipFile);
			}

			if (result.databaseVersion > LATEST_SUPPORTED_VERSION) {
				throw new IOException("Unsupported database version: " + result.databaseVersion);
			}

			String dateFormat = null;
			if (result.exportVersion > 2) {
				dateFormat = "yyyy-MM-dd'T'HH:mm:ssZZ";
			}

			Gson gson = JsonUtil.newGsonBuilder(dateFormat)
					.create();
			result.trialInfo = readTrialInfo(zipFile, gson);
			result.tags = readList(zipFile, EntryKey.TAGS, gson, new TypeToken<List<Tag>>() {
			});
			result.traits = readList(zipFile, EntryKey.TRAITS, gson, new TypeToken<List<Trait>>() {
			});
			result.traitInstances = readList(zipFile, EntryKey.TRAIT_INSTANCES, gson,
					new TypeToken<List<TraitInstance>>() {
					});
			result.plots = readList(zipFile, EntryKey.PLOTS, gson, new TypeToken<List<Plot>>() {
			});
			result.plotAttributeValues = readList(zipFile, EntryKey.PLOT_ATTRIBUTE_VALUES, gson,
					new TypeToken<List<PlotAttributeValue>>() {
					});
			result.specimens = readList(zipFile, EntryKey.SPECIMENS, gson,
					new TypeToken<List<Specimen>>() {
					});
			result.samples = readList(zipFile, EntryKey.SAMPLES, gson,
					new TypeToken<List<SampleImpl>>() {
					});
			return Either.right(result);
		} catch (IOException | PackageImportException | RuntimeException e) {
			zipFile.close();
			throw e;
		}
	}

	/**
	 * Indexes the database plots by the same identifier form the attachment folders use, makes
	 * sure both media folders exist, then handles each attachment entry. For each one it parses
	 * the plot and specimen parts from the entry path, finds the plot, copies the bytes under a
	 * name carrying the current trial and sample group, records the file in the WorkPackage map,
	 * and adds a MediaFileRecord. Per-entry problems only add a warning and skip that entry.
	 * Folder problems and a missing CombinedPlotStore throw. The return value is the number of
	 * files copied, which is 0 when there are no attachments.
	 */
	public static int copyAttachments(
			KDSmartDatabase database,
			final WorkPackage wp,
			WorkPackageImportHelper importHelper,
			File picturesMediaFolder,
			File audioMediaFolder,
			List<String> warnings)
			throws PackageImportException {

		final int DEFAULT_SAMPLE_GROUP_ID = 0;

		int count = 0;
		if (wp.attachmentEntries.isEmpty()) {
			return count;
		}

		int sampleGroupId = importHelper.getSampleGroupId();

		int trialId = wp.databaseTrial.getTrialId();
		wp.databaseTrial.getPlotIdentSummary().hasXandY();

		final Map<String, Plot> dbPlotByPlotIdent = new HashMap<>();

		// Chooses a key for each database plot: its userPlotId as text; otherwise
		// "block,column,row" when identifiers use blocks; otherwise "column,row" when x and y are
		// present. A plot fitting none of these is not indexed, so its attachments are warned as
		// missing. Example: userPlotId null with block 2, column 3, row 4 gives "2,3,4".
		Closure<Plot> plotVisitor = new Closure<Plot>() {

			@Override
			public void execute(Plot plot) {
				Integer userPlotId = plot.getUserPlotId();

				if (userPlotId != null) {
					dbPlotByPlotIdent.put(String.valueOf(userPlotId), plot);
				} else {
					if (wp.databaseTrial.getPlotIdentSummary().getIsUsedForBlocks()) {
						int block = plot.getPlotBlock();
						int column = plot.getPlotColumn();
						int row = plot.getPlotRow();

						String blockColRow = block + "," + column + "," + row;

						dbPlotByPlotIdent.put(blockColRow, plot);
					} else if (wp.databaseTrial.getPlotIdentSummary().hasXandY()) {
						// Use column,row I.e. x,y value.
						String xYIdent = "" + plot.getPlotColumn() + ","
								+ plot.getPlotRow();

						dbPlotByPlotIdent.put(xYIdent, plot);
					}
				}
			}
		};

		wp.combinedPlotStore.visitDatabasePlots(plotVisitor);

		// An existing non-folder path, or a failed mkdirs, stops the whole copy before any entry
		// is written.
		if (!picturesMediaFolder.isDirectory()) {
			if (picturesMediaFolder.exists()) {
				throw new PackageImportException("Not a folder: " + picturesMediaFolder.getPath());
			}
			if (!picturesMediaFolder.mkdirs()) {
				throw new PackageImportException(
						"Unable to create folder: " + picturesMediaFolder.getPath());
			}
		}
		if (!audioMediaFolder.isDirectory()) {
			if (audioMediaFolder.exists()) {
				throw new PackageImportException("Not a folder: " + audioMediaFolder.getPath());
			}
			if (!audioMediaFolder.mkdirs()) {
				throw new PackageImportException(
						"Unable to create folder: " + audioMediaFolder.getPath());
			}
		}

		CombinedPlotStore combinedPlotStore = wp.combinedPlotStore;
		if (combinedPlotStore == null) {
			throw new PackageImportException("Missing CombinedPlotStore");
		}

		// One 8 KiB buffer is reused for every copy in the loop.
		byte[] buf = new byte[8192];

		// Example: "wp/attachments/12/3/photo.jpg" gives plot part "12" (group 2), specimen part
		// "3" (group 4) and file "photo.jpg" (group 5). For "wp/attachments/12/photo.jpg", group 4
		// is null. The extension match is case-sensitive, so ".JPG" fits neither pattern and is
		// warned.
		Pattern entryPictureNamePattern =
				Pattern.compile("^(.*)/attachments/([^/]+)(/([^/]*))?/(.*\\.(jpg|png))$");
		Pattern entryAudioNamePattern =
				Pattern.compile("^(.*)/attachments/([^/]+)(/([^/]*))?/(.*\\.(3gp))$");

		// Example: "Trial_7-Plot_12-abc.jpg" gives trial "7", plot "12", stamp "abc" and suffix
		// "jpg". The parts between the dashes cannot themselves contain '-'.
		Pattern pictureNamePattern =
				Pattern.compile("^Trial_([0-9]+)-Plot_([^-]+)-([^-]+)\\.(jpg|png)$");
		Pattern audioNamePattern = Pattern.compile("^Trial_([0-9]+)-Plot_([^-]+)-([^-]+)\\.(3gp)$");

		for (ZipEntry ze : wp.attachmentEntries) {
			String name = ze.getName();

			Matcher pictureEntryMatcher = entryPictureNamePattern.matcher(name);
			Matcher audioEntryMatcher = entryAudioNamePattern.matcher(name);

			if (!pictureEntryMatcher.matches() && !audioEntryMatcher.matches()) {
				warnings.add("Unsupported Attachment name: '" + name + "'");
				continue;
			}

			Integer specimenNumber = null;
			String plotIdentPart;
			String specimenNumberPart;
			String filename;
			if (pictureEntryMatcher.matches()) {
				plotIdentPart = pictureEntryMatcher.group(2);
				specimenNumberPart = pictureEntryMatcher.group(4);
				filename = pictureEntryMatcher.group(5);
			} else {
				plotIdentPart = audioEntryMatcher.group(2);
				specimenNumberPart = audioEntryMatcher.group(4);
				filename = audioEntryMatcher.group(5);
			}

			if (Check.isEmpty(plotIdentPart)) {
				warnings.add(
						"Invalid Plot Identifier: '" + plotIdentPart + "' in Attachment " + filename);
				continue;
			}

			Plot dbPlot = dbPlotByPlotIdent.get(plotIdentPart);
			if (dbPlot == null) {
				warnings.add(
						"Missing Database Plot for: '" + plotIdentPart + "' in Attachment " + filename);
				continue;
			}

			// An absent or empty specimen folder, as in "wp/attachments/12//photo.jpg", marks the
			// file as belonging to the plot itself. A non-numeric part such as "x" is warned and
			// skipped.
			if (Check.isEmpty(specimenNumberPart)) {
				specimenNumber = PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT;
			} else {
				try {
					specimenNumber = Integer.valueOf(specimenNumberPart);
				} catch (NumberFormatException e) {
					warnings.add("Invalid specimen number: '" + specimenNumberPart + "' in Attachment "
							+ filename);
					continue;
				}
			}

			InputStream is = null;
			OutputStream os = null;

			try {
				// A package read from a provider has no ZipFile, so the provider stream is
				// reopened and scanned to this entry by full name, once per attachment.
				if (wp.zipFile==null) {
					is = WorkPackageReader.getInputStreamForEntry(ze, wp.provider);
				} else {
					is = wp.zipFile.getInputStream(ze);
				}
				Matcher pictureNameMatcher = pictureNamePattern.matcher(filename);
				Matcher audioNameMatcher = audioNamePattern.matcher(filename);

				// The trial number in the old name is replaced by the current trialId. With
				// trialId 40, "Trial_7-Plot_12-abc.jpg" becomes "Trial_40-Plot_12-abc.jpg" for
				// sample group 0, and "Trial_40-Plot_12-abc-3.jpg" for sample group 3.
				if (pictureNameMatcher.matches()) {
					String plotIdent = pictureNameMatcher.group(2);
					String timeStamp = pictureNameMatcher.group(3);
					String suffix = pictureNameMatcher.group(4);

					if (DEFAULT_SAMPLE_GROUP_ID == sampleGroupId) {
						filename = String.format("Trial_%d-Plot_%s-%s.%s", trialId, plotIdent, timeStamp, suffix);
					} else {
						filename = String.format("Trial_%d-Plot_%s-%s-%d.%s", trialId, plotIdent, timeStamp, sampleGroupId, suffix);
					}

				} else if (audioNameMatcher.matches()) {
					String plotIdent = audioNameMatcher.group(2);
					String timeStamp = audioNameMatcher.group(3);
					String suffix = audioNameMatcher.group(4);

					if (DEFAULT_SAMPLE_GROUP_ID == sampleGroupId) {
						filename = String.format("Trial_%d-Plot_%s-%s.%s", trialId, plotIdent, timeStamp, suffix);
					} else {
						filename = String.format("Trial_%d-Plot_%s-%s-%d.%s", trialId, plotIdent, timeStamp, sampleGroupId, suffix);
					}

				} else if (DEFAULT_SAMPLE_GROUP_ID != sampleGroupId) {
					int pos = filename.lastIndexOf('.');
					if (pos > 0) {
						filename =
								filename.substring(0, pos) + "-" + sampleGroupId + filename.substring(pos);
					} else {
						filename += "-" + sampleGroupId;
					}
				}

				// The folder follows the entry pattern: a picture entry goes to the pictures
				// folder even when its file name fits neither name pattern.
				File attachmentOutFile =
						new File(pictureEntryMatcher.matches() ? picturesMediaFolder : audioMediaFolder,
								filename);

				// Refuse entry names that would write outside the media folder.
				String mediaFolderPath = (pictureEntryMatcher.matches() ? picturesMediaFolder : audioMediaFolder).getCanonicalPath();
				// The separator is appended so that a sibling folder sharing the prefix is not
				// accepted. With the folder at "/m/pics", the name "../pics2/a.jpg" resolves to
				// "/m/pics2/a.jpg", which fails the check, and the catch below turns it into a
				// warning.
				if (!attachmentOutFile.getCanonicalPath().startsWith(mediaFolderPath + File.separator)) {
					throw new IOException("Attachment path outside media folder: " + filename);
				}

				// A file that already exists under the computed name is overwritten.
				os = new FileOutputStream(attachmentOutFile);

				// When the entry could not be found in the provider stream, the stream is null.
				// The output file is then left empty, yet it is still counted and recorded below.
				if (null != is) {
					int nr;
					//	copy file
					while (-1 != (nr = is.read(buf))) {
						os.write(buf, 0, nr);
					}
				}

				// Update the in-memory map
				Map<Integer, List<File>> specimenNumberFiles =
						wp.specimenNumberAttachmentsByPlotIdent.get(plotIdentPart);
				if (specimenNumberFiles == null) {
					specimenNumberFiles = new HashMap<>();
					wp.specimenNumberAttachmentsByPlotIdent.put(plotIdentPart, specimenNumberFiles);
				}

				List<File> list = specimenNumberFiles.get(specimenNumber);
				if (list == null) {
					list = new ArrayList<>();
					specimenNumberFiles.put(specimenNumber, list);
				}

				list.add(attachmentOutFile);

				count += 1; // number of pictures & audios copied

				// Update the database with the attachment records.
				MediaFileRecord mfr = new MediaFileRecord();
				mfr.sampleGroupId = sampleGroupId;
				mfr.trialId = trialId;
				mfr.plotId = dbPlot.getPlotId();
				mfr.specimenNumber = specimenNumber; // including the case where it
				// is PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT
				mfr.filePath = attachmentOutFile.getPath();

				database.addMediaFileRecord(mfr);

			} catch (IOException e) {
				warnings.add(name + ": " + e.getMessage());

			} finally {
				// Both streams are closed for each entry, whatever the outcome, and close errors
				// are ignored.
				if (null != os) {
					try {
						os.close();
					} catch (IOException e) {
					}
				}
				if (null != is) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}

		return count;
	}

	// Returns a stream positioned at the matching entry, or null if it is not found.
	public static InputStream getInputStreamForEntry(ZipEntry findZipEntry, KDSmartUriDocFileProvider docFile) throws EOFException, IOException {

		Either<IOException, InputStream> streamEither = docFile.getInputStream();
		if (streamEither.isRight()) {
			InputStream stream = streamEither.right();
			ZipInputStream zipInputStream = new ZipInputStream(stream);
			ZipEntry zipEntry = null;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				if (zipEntry.getName().equals(findZipEntry.getName())) {
					return zipInputStream;
				}
			}
		}
		return null;
	}

	/**
	 * Links a version folder name to the WorkPackage field that receives the integer named by the
	 * entry inside that folder.
	 */
	static abstract class VersionCheck {
		public final String folderName;

		VersionCheck(String folderName) {
			this.folderName = folderName;
		}

		abstract void setVersionNumber(WorkPackage wp, int value);
	}

	/**
	 * Checked in this order by processZipEntry, which stops at the first check that yields an
	 * integer.
	 */
	private static VersionCheck[] VERSION_CHECKS = {

			new VersionCheck("databaseVersion") {
				@Override
				void setVersionNumber(WorkPackage wp, int value) {
					wp.databaseVersion = value;
				}
			},

			new VersionCheck("exportVersion") {
				@Override
				void setVersionNumber(WorkPackage wp, int value) {
					wp.exportVersion = value;
				}
			},

			new VersionCheck("kdsmartVersion") {
				@Override
				void setVersionNumber(WorkPackage wp, int value) {
					wp.kdsmartVersion = value;
				}
			}
	};

	/**
	 * Makes a single pass over the provider stream, classifying each entry with processZipEntry.
	 * Because a return in finally replaces the earlier return, a failed close yields a Left even
	 * after a complete scan. A stream the provider cannot open is returned as its Left.
	 */
	private Either<IOException, String> buildEntryByKeyandCollectAttachmentsUri(KDSmartUriDocFileProvider file,
																				final WorkPackage workPackage, LogProvider logProvider) {

		Either<IOException, InputStream> either = file.getInputStream();
		String slashedAttachments = "/attachments/";
				if(either.isRight()) {

					ZipInputStream inputStream = new ZipInputStream(new BufferedInputStream(either.right()));
					ZipEntry ze = null;
					try {
						while ((ze = inputStream.getNextEntry()) != null) {
							processZipEntry(workPackage, logProvider, slashedAttachments, ze);

						}
						return Either.right("  Processing WorkPackage was success");

					} catch (IOException e) {
						return Either.left(e);

					} finally {
						try {
							inputStream.close();
						} catch (IOException e) {
							return Either.left(e);
						}
					}
				}
				return Either.left(either.left());
			}

	/**
	 * Same classification as the provider scan, but walking the ZipFile's entry list, so no stream
	 * has to be read.
	 */
	private void buildEntryByKeyAndCollectAttachments(ZipFile zipFile,
			final WorkPackage wp,
			LogProvider logProvider) {

		String slashedAttachments = "/attachments/";

		Enumeration<? extends ZipEntry> entries = zipFile.entries();

		while (entries.hasMoreElements()) {
			ZipEntry ze = entries.nextElement();
			processZipEntry(wp, logProvider, slashedAttachments, ze);
		}
	}

	/**
	 * Classifies an entry in a fixed order. Directories are skipped. A name containing
	 * "/attachments/" after position 0 becomes an attachment, so a name starting with
	 * "/attachments/" is not one. Next come the version folders. Anything left is stored under
	 * every EntryKey whose filename ends the name. A version-folder entry whose last segment is
	 * not an integer falls through to the key matching.
	 */
	private void processZipEntry(WorkPackage wp, LogProvider logProvider, String slashedAttachments, ZipEntry ze) {
		if (ze.isDirectory()) {
			return;
		}
		String entryName = ze.getName();
		int pos = entryName.indexOf(slashedAttachments);
		if (0 < pos) {
			wp.attachmentEntries.add(ze);
			return;
		}

		boolean found = false;
		for (VersionCheck vc : VERSION_CHECKS) {
			Integer version = getVersionIfInteger(entryName, vc.folderName, logProvider);
			if (version != null) {
				found = true;
				vc.setVersionNumber(wp, version);
				break;
			}
		}
		if (!found) {
			for (EntryKey key : EntryKey.values()) {
				if (entryName.endsWith(key.filename)) {
					entryByKey.put(key, ze);
				}
			}
		}
	}

	/**
	 * The folder must appear as "/name/" after position 0, and the segment after the last slash is
	 * parsed. Example: "pkg/exportVersion/3" gives 3, "pkg/exportVersion/sub/4" gives 4, and
	 * "pkg/exportVersion/x" logs a warning and gives null.
	 */
	private Integer getVersionIfInteger(String entryName, String versionFolderName,
			LogProvider logProvider) {

		Integer result = null;
		int pos = entryName.indexOf("/" + versionFolderName + "/");
		if (0 < pos) {
			pos = entryName.lastIndexOf('/');
			try {
				result = Integer.valueOf(entryName.substring(pos + 1));
			} catch (NumberFormatException e) {
				logProvider.w(TAG,
						"checkVersion: Invalid " + versionFolderName + ": " + entryName);
			}
		}

		return result;
	}

	private void closeReader(Reader r) {
		if (null != r) {
			try {
				r.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Throws when the scan indexed no entry for the key. The message leaves out the first
	 * character of the key's filename.
	 */
	private ZipEntry getZipEntry(EntryKey key) throws PackageImportException {
		ZipEntry ze = entryByKey.get(key);
		if (null == ze) {
			throw new PackageImportException("Missing " + key.filename.substring(1));
		}
		return ze;
	}

	/**
	 * Only the first line is parsed, and Integer.valueOf does not trim it. So "36" gives 36, while
	 * "36 " or an empty first line fails: an empty file throws EOFException, and a bad value
	 * throws IOException.
	 */
	private int readDatabaseVersion(ZipFile zipFile)
			throws IOException, PackageImportException {
		ZipEntry dbVersionEntry = entryByKey.get(EntryKey.DB_VERSION);
		if (null == dbVersionEntry) {
			throw new PackageImportException("no databaseVersion");
		}

		BufferedReader br = null;
		InputStream is = zipFile.getInputStream(dbVersionEntry);

		try {
			br = new BufferedReader(new InputStreamReader(is));
			String line = br.readLine();
			if (line == null) {
				throw new EOFException("no databaseVersion");
			}
			try {
				return Integer.valueOf(line).intValue();
			} catch (NumberFormatException e) {
				throw new IOException("Invalid databaseVersion: '" + line + "'");
			}
		} finally {
			closeReader(br);
		}
	}

	/**
	 * Like readDatabaseVersion, but it reopens the provider stream and finds the entry that the
	 * scan indexed.
	 */
	private int readDatabaseVersionUri(KDSmartUriDocFileProvider docFile)
			throws IOException, PackageImportException {
		ZipEntry dbVersionEntry = entryByKey.get(EntryKey.DB_VERSION);
		if (null == dbVersionEntry) {
			throw new PackageImportException("no databaseVersion");
		}

		Either<IOException, InputStream> streamEither = docFile.getInputStream();
		if (streamEither.isRight()) {
			InputStream stream = streamEither.right();
			ZipInputStream zipInputStream = new ZipInputStream(stream);
			ZipEntry zipEntry = null;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				// The entry found by the scan is matched by its full name. Returns -1 when the
				// stream cannot be opened or no entry matches.
				if (zipEntry.getName().equals(dbVersionEntry.getName())) {

					BufferedReader br = null;

					try {
						br = new BufferedReader(new InputStreamReader(zipInputStream));
						String line = br.readLine();
						if (line == null) {
							throw new EOFException("no databaseVersion");
						}
						try {
							return Integer.valueOf(line);
						} catch (NumberFormatException e) {
							throw new IOException("Invalid databaseVersion: '" + line + "'");
						}
					} finally {
						closeReader(br);
					}
				}
			}
		}

		return -1;
	}

	/**
	 * A missing trial-info entry throws PackageImportException from getZipEntry, which the catch
	 * in read turns into closing the zip.
	 */
	private TrialInfo readTrialInfo(ZipFile zipFile, Gson gson)
			throws IOException, PackageImportException {
		InputStreamReader rdr = new InputStreamReader(
				zipFile.getInputStream(getZipEntry(EntryKey.TRIAL_INFO)));
		try {
			return gson.fromJson(rdr, TrialInfo.class);
		} finally {
			closeReader(rdr);
		}
	}

	/**
	 * The TypeToken supplies the full generic list type, which Gson needs to build elements of T.
	 */
	private <T> List<T> readList(ZipFile zipFile, EntryKey key, Gson gson,
			TypeToken<List<T>> tt) throws IOException, PackageImportException {
		InputStreamReader rdr = new InputStreamReader(
				zipFile.getInputStream(getZipEntry(key)));
		try {
			return gson.fromJson(rdr, tt.getType());
		} finally {
			closeReader(rdr);
		}
	}

	/**
	 * Parses the first entry whose name ends with the trial-info filename. Closing the reader also
	 * closes the provider stream.
	 */
	private Either<IOException, TrialInfo> readTrialInfoUri(KDSmartUriDocFileProvider docFileProvider, Gson gson) throws IOException, PackageImportException {

		Either<IOException, InputStream> either = docFileProvider.getInputStream();

		if (either.isRight()) {

			InputStream inputS = either.right();
			ZipInputStream zipInputStream = new ZipInputStream(inputS);

			ZipEntry entry = null;
			while ((entry = zipInputStream.getNextEntry()) != null) {

				if (entry.getName().endsWith(EntryKey.TRIAL_INFO.filename)) {

					BufferedReader reader = new BufferedReader(new InputStreamReader(zipInputStream));
					try {
						TrialInfo trialInfo = gson.fromJson(reader, TrialInfo.class);
						return Either.right(trialInfo);
					} finally {
						closeReader(reader);
					}
				}
			}
			zipInputStream.close();

		} else {
			return Either.left(either.left());
		}
		return Either.left(new IOException("Could not find Trial Info"));
	}


	/**
	 * Takes the first matching entry in stream order, whereas the ZipFile path keeps the last
	 * match stored in entryByKey. So a package with several matching entries can parse differently
	 * on the two paths.
	 */
	private <T> Either<IOException, List<T>> readListUri(KDSmartUriDocFileProvider docFileProvider, EntryKey key, Gson gson, TypeToken<List<T>> tt) throws IOException, PackageImportException {

		Either<IOException, InputStream> either = docFileProvider.getInputStream();
		if (either.isRight()) {

			InputStream inputS = either.right();
			ZipInputStream zipInputStream = new ZipInputStream(inputS);

			ZipEntry entry = null;
			while ((entry = zipInputStream.getNextEntry()) != null) {
				if (entry.getName().endsWith(key.filename)) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(zipInputStream));

					try {
						List<T> list = gson.fromJson(reader, tt.getType());
						return Either.right(list);
					} finally {
						closeReader(reader);
					}
				}
			}
			zipInputStream.close();

		} else {
			return Either.left(either.left());
		}
		return Either.left(new IOException("Could not find Trial Information"));
	}
}
