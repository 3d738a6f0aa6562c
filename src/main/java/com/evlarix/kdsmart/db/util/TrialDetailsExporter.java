package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.SampleGroupChoice;
import com.evlarix.kdsmart.db.TrialItemVisitor;
import com.evlarix.kdsmart.db.csvio.CsvDumper;
import com.evlarix.kdsmart.db.csvio.CsvEmittingSampleVisitor;
import com.evlarix.kdsmart.db.entities.KDSmartDbEntity;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitValueTypeResourceProvider;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.kdxs.EntryKey;
import com.evlarix.kdsmart.kdxs.TrialInfo;
import com.evlarix.util.Either;
import com.evlarix.util.LogProvider;
import com.evlarix.util.Pair;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections15.Closure;
import org.apache.commons.collections15.Predicate;

/**
 * Exports one trial, through a TrialExportHelper, as CSV documents and, for KDXCHANGE, as the work
 * package zip that WorkPackageReader reads, so the trial can be imported into another database.
 * <p>
 * The CSV documents are the plot sheet (one row per plot with samples), the specimen sheet (only
 * when the trial has specimens) and the trial, trait instance and sample CSVs, whose columns come
 * from the entities' CsvColumn annotations.
 * <p>
 * The package has one folder, named after the output, holding an entry per EntryKey, the empty
 * version markers databaseVersion/&lt;n&gt;, exportVersion/&lt;n&gt; and kdsmartVersion/&lt;n&gt;,
 * the CSV documents, and the media files under attachments/&lt;plotIdent&gt;[/&lt;specimenNumber&gt;]/.
 */
public class TrialDetailsExporter {

	public enum ExportFor {
		/**
		 * One zip work package for the exchange program, holding the CSV documents as well.
		 */
		KDXCHANGE,
		/**
		 * The CSV documents as separate outputs, for a spreadsheet.
		 */
		SPREADSHEET
	}

	/**
	 * Exports newer than version 2 write JSON dates with JSON_DATE_FORMAT. WorkPackageReader picks
	 * the format from the exportVersion marker.
	 */
	public static final int EXPORT_VERSION = 3;
	public static final String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZ";

	private static final String ISO8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

	/**
	 * The media files WorkPackageReader accepts as attachments.
	 */
	private static final Pattern MEDIA_FILE_NAME = Pattern.compile("^.*\\.(jpg|png|3gp)$");

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static final String TAG = TrialDetailsExporter.class.getSimpleName();

	private static final Comparator<TraitInstance> BY_TRAIT_NAME_AND_INSTANCE = new Comparator<TraitInstance>() {
		@Override
		public int compare(TraitInstance lhs, TraitInstance rhs) {
			int diff = String.CASE_INSENSITIVE_ORDER.compare(lhs.trait.getTraitName(), rhs.trait.getTraitName());
			if (diff == 0) {
				diff = Integer.compare(lhs.getInstanceNumber(), rhs.getInstanceNumber());
			}
			return diff;
		}
	};

	private final SampleGroupChoice sampleGroupChoice;
	private final int trialId;
	private final boolean hasSpecimens;
	private final Date plantingDate;
	private final String filename;
	private final ExportFor exportFor;
	private final boolean emitDownloadedId;
	private final boolean useISO8601dateFormatForCSV;
	private final TrialExportHelper exportHelper;
	private final ProgressReporter progressReporter;
	private final boolean exportTraitsOrderByNameAndInstance;
	private final TraitValueTypeResourceProvider traitValueTypeResourceProvider;
	private final LogProvider logProvider;
	private final boolean isDevMode;
	/**
	 * The folder the outputs go to, or null for the output helper's own folder.
	 */
	private Object destinationFolder;

	/**
	 * @param filename the base name of the outputs, also the package's folder
	 * @param progressReporter told of each step and of the samples written; may be null
	 * @param exportTraitsOrderByNameAndInstance orders the trait columns by trait name and instance
	 *        number instead of the scoring order
	 * @param isDevMode writes the JSON indented and logs what was exported
	 */
	public TrialDetailsExporter(SampleGroupChoice sampleGroupChoice,
			int trialId,
			boolean hasSpecimens,
			Date plantingDate,
			String filename,
			ExportFor exportFor,
			boolean emitDownloadedId,
			boolean useISO8601dateFormatForCSV,
			TrialExportHelper exportHelper,
			ProgressReporter progressReporter,
			boolean exportTraitsOrderByNameAndInstance,
			TraitValueTypeResourceProvider traitValueTypeResourceProvider,
			LogProvider logProvider,
			boolean isDevMode)
	{
		this.sampleGroupChoice = sampleGroupChoice;
		this.trialId = trialId;
		this.hasSpecimens = hasSpecimens;
		this.plantingDate = plantingDate;
		this.filename = filename;
		this.exportFor = exportFor;
		this.emitDownloadedId = emitDownloadedId;
		this.useISO8601dateFormatForCSV = useISO8601dateFormatForCSV;
		this.exportHelper = exportHelper;
		this.progressReporter = progressReporter;
		this.exportTraitsOrderByNameAndInstance = exportTraitsOrderByNameAndInstance;
		this.traitValueTypeResourceProvider = traitValueTypeResourceProvider;
		this.logProvider = logProvider;
		this.isDevMode = isDevMode;
	}

	/**
	 * Without a progress reporter. The outputs go to destinationFolder, which must be of the
	 * output helper's folder type.
	 */
	public TrialDetailsExporter(SampleGroupChoice sampleGroupChoice,
			int trialId,
			boolean hasSpecimens,
			Date plantingDate,
			String filename,
			ExportFor exportFor,
			boolean emitDownloadedId,
			boolean useISO8601dateFormatForCSV,
			TrialExportHelper exportHelper,
			boolean exportTraitsOrderByNameAndInstance,
			TraitValueTypeResourceProvider traitValueTypeResourceProvider,
			LogProvider logProvider,
			boolean isDevMode,
			Object destinationFolder)
	{
		this(sampleGroupChoice, trialId, hasSpecimens, plantingDate, filename, exportFor,
				emitDownloadedId, useISO8601dateFormatForCSV, exportHelper, null,
				exportTraitsOrderByNameAndInstance, traitValueTypeResourceProvider, logProvider,
				isDevMode);
		this.destinationFolder = destinationFolder;
	}

	/**
	 * Everything is read and the CSV documents are built in memory before the first output is
	 * created. For KDXCHANGE the only output is the package "&lt;filename&gt;.zip"; for SPREADSHEET
	 * it is each CSV document.
	 *
	 * @param unscoredSampleEmitter receives every exported sample that has not been scored
	 * @return the outputs created, in order, and the number of samples exported
	 * @throws FileNotFoundException if the trial does not exist
	 */
	public <In, Out> Pair<List<Out>, Long> exportTrialDetails(
			ExportOutputHelper<In, Out> outputHelper,
			final UnscoredSampleEmitter unscoredSampleEmitter) throws IOException
	{
		if (progressReporter != null) {
			progressReporter.initializeProgressDialog();
		}
		try {
			setProgressNote("Reading trial");
			TrialInfo trialInfo = exportHelper.getTrialInfo(trialId);
			if (trialInfo == null || trialInfo.trial == null) {
				throw new FileNotFoundException("No Trial with id " + trialId);
			}
			Trial trial = trialInfo.trial;

			Map<Integer, Trait> traitById = new HashMap<>();
			for (Trait t : exportHelper.getTraits()) {
				traitById.put(t.getTraitId(), t);
			}

			// The instances come with their traits: the plot and specimen sheets need each
			// trait's level, and their trait columns follow this list's order.
			final List<TraitInstance> traitInstances = new ArrayList<>();
			exportHelper.visitTraitInstancesForTrial(trialId, true, new Predicate<TraitInstance>() {
				@Override
				public boolean evaluate(TraitInstance ti) {
					traitInstances.add(ti);
					return true;
				}
			});
			Collections.sort(traitInstances, exportTraitsOrderByNameAndInstance
					? BY_TRAIT_NAME_AND_INSTANCE : TraitInstance.SORT_BY_SSO_THEN_TRAIT);

			Set<Trait> traitsOfTrial = new LinkedHashSet<>();
			for (TraitInstance ti : traitInstances) {
				traitsOfTrial.add(ti.trait);
			}

			List<Plot> plots = new ArrayList<>();
			checkVisit(exportHelper.visitPlotsForTrial(trialId, new CollectingVisitor<>(plots)), "Plots");
			Map<Integer, Plot> plotById = new HashMap<>();
			for (Plot plot : plots) {
				plotById.put(plot.getPlotId(), plot);
			}

			List<PlotAttributeValue> plotAttributeValues = new ArrayList<>();
			checkVisit(exportHelper.visitPlotAttributeValuesForTrial(trialId,
					new CollectingVisitor<>(plotAttributeValues)), "PlotAttributeValues");

			final List<Specimen> specimens = new ArrayList<>();
			exportHelper.visitSpecimensForTrial(trialId, new Predicate<Specimen>() {
				@Override
				public boolean evaluate(Specimen specimen) {
					specimens.add(specimen);
					return true;
				}
			});

			final List<Tag> tags = new ArrayList<>();
			exportHelper.visitComments(new Closure<Tag>() {
				@Override
				public void execute(Tag tag) {
					tags.add(tag);
				}
			});

			Map<String, List<Tag>> tagBundles = exportHelper.getAllTagBundles(tags);
			Map<String, List<Trait>> traitBundles = exportHelper.getAllTraitBundlesOfTraitsUsedInTrial(traitsOfTrial);

			// CSV documents, by output name, in the order they are written out.
			Map<String, ByteArrayOutputStream> csvDocuments = new LinkedHashMap<>();

			CsvDumper<Trial> trialDumper = createCsvDumper(Trial.class, null, csvDocuments, "trial");
			trialDumper.emitHeaderLine();
			trialDumper.emitDataLine(trial);
			trialDumper.close();

			CsvDumper<TraitInstance> traitInstanceDumper =
					createCsvDumper(TraitInstance.class, traitById, csvDocuments, "traitInstances");
			traitInstanceDumper.emitHeaderLine();
			for (TraitInstance ti : traitInstances) {
				traitInstanceDumper.emitDataLine(ti);
			}
			traitInstanceDumper.close();

			setProgressNote("Reading samples");
			CsvWriter plotCsvWriter = createCsvWriter(csvDocuments, "plots");
			CsvWriter specimenCsvWriter = hasSpecimens ? createCsvWriter(csvDocuments, "specimens") : null;
			final CsvEmittingSampleVisitor sheetsVisitor = new CsvEmittingSampleVisitor(
					plotCsvWriter, specimenCsvWriter,
					trial, !hasSpecimens,
					plotById, trialInfo.plotAttributes, traitInstances,
					traitValueTypeResourceProvider, logProvider);

			final CsvDumper<SampleImpl> sampleDumper =
					createCsvDumper(SampleImpl.class, traitById, csvDocuments, "samples");
			sampleDumper.emitHeaderLine();

			final List<Sample> samples = new ArrayList<>();
			TrialItemVisitor<Sample> sampleVisitor = new TrialItemVisitor<Sample>() {
				@Override
				public boolean consumeItem(Sample sample) throws IOException {
					samples.add(sample);
					setProgressCount(samples.size());
					if (!sample.hasBeenScored()) {
						unscoredSampleEmitter.emitUnscoredSample(sample);
					}
					sampleDumper.emitDataLine((SampleImpl) sample);
					return sheetsVisitor.consumeItem(sample);
				}

				@Override
				public void setExpectedItemCount(int count) {
					if (progressReporter != null) {
						progressReporter.setProgressMaximum(count);
					}
					sheetsVisitor.setExpectedItemCount(count);
				}
			};
			// The sheets are built a plot at a time from consecutive samples, so the samples must
			// come grouped by plot.
			exportHelper.visitSamplesForTrial(sampleGroupChoice, trialId, SampleOrder.ALL_GROUPED_BY_PLOT, sampleVisitor);
			sheetsVisitor.close();
			sampleDumper.close();
			checkCsvWriter(plotCsvWriter);
			checkCsvWriter(specimenCsvWriter);

			if (isDevMode) {
				logProvider.d(TAG, "Trial#" + trialId + " planted " + plantingDate
						+ ": " + plots.size() + " plots, " + specimens.size() + " specimens, "
						+ traitInstances.size() + " trait instances, " + samples.size() + " samples, "
						+ tags.size() + " tags");
			}

			setProgressNote("Writing " + filename);
			List<Out> outputs = new ArrayList<>();
			@SuppressWarnings("unchecked")
			In folder = destinationFolder != null ? (In) destinationFolder : outputHelper.getOutputFolder();
			switch (exportFor) {
			case KDXCHANGE:
				Out pkg = outputHelper.createOutput(folder, filename + ".zip", "application/zip");
				outputs.add(pkg);
				ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(outputHelper.openOutputStream(pkg)));
				try {
					zos.setComment(exportHelper.getPackageCreator());
					writeVersionEntries(zos);

					Gson gson = createGson();
					writeJsonEntry(zos, gson, EntryKey.TRIAL_INFO, trialInfo);
					writeJsonEntry(zos, gson, EntryKey.TAGS, tags);
					writeJsonEntry(zos, gson, EntryKey.TRAITS, new ArrayList<>(traitsOfTrial));
					writeJsonEntry(zos, gson, EntryKey.TRAIT_INSTANCES, traitInstances);
					writeJsonEntry(zos, gson, EntryKey.PLOTS, plots);
					writeJsonEntry(zos, gson, EntryKey.PLOT_ATTRIBUTE_VALUES, plotAttributeValues);
					writeJsonEntry(zos, gson, EntryKey.SPECIMENS, specimens);
					writeJsonEntry(zos, gson, EntryKey.SAMPLES, samples);
					writeJsonEntry(zos, gson, EntryKey.TRAIT_BUNDLES, traitBundles);
					writeJsonEntry(zos, gson, EntryKey.TAG_BUNDLES, tagBundles);

					for (Map.Entry<String, ByteArrayOutputStream> doc : csvDocuments.entrySet()) {
						zos.putNextEntry(new ZipEntry(filename + "/" + doc.getKey()));
						doc.getValue().writeTo(zos);
						zos.closeEntry();
					}

					writeAttachments(zos, trial, plots);
				} finally {
					zos.close();
				}
				break;

			case SPREADSHEET:
				for (Map.Entry<String, ByteArrayOutputStream> doc : csvDocuments.entrySet()) {
					Out csv = outputHelper.createOutput(folder, doc.getKey(), "text/csv");
					outputs.add(csv);
					OutputStream os = outputHelper.openOutputStream(csv);
					try {
						doc.getValue().writeTo(os);
					} finally {
						os.close();
					}
				}
				break;
			}

			return new Pair<>(outputs, Long.valueOf(samples.size()));
		} finally {
			if (progressReporter != null) {
				progressReporter.dismissProgress();
			}
		}
	}

	/**
	 * The writer goes to a new in-memory document named "&lt;filename&gt;_&lt;kind&gt;.csv".
	 */
	private CsvWriter createCsvWriter(Map<String, ByteArrayOutputStream> csvDocuments, String kind) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		csvDocuments.put(filename + "_" + kind + ".csv", bytes);
		return new CsvWriter(new OutputStreamWriter(bytes, UTF8));
	}

	/**
	 * Closing the dumper closes its writer, so the document is complete.
	 */
	private <T extends KDSmartDbEntity> CsvDumper<T> createCsvDumper(Class<T> claz,
			Map<Integer, Trait> traitById,
			Map<String, ByteArrayOutputStream> csvDocuments,
			String kind)
	{
		CsvDumper<T> dumper = new CsvDumper<T>(claz, traitById, true, logProvider);
		dumper.setShouldEmitDownloadedId(emitDownloadedId);
		if (useISO8601dateFormatForCSV) {
			dumper.setMeasureDateTimeFormat(new SimpleDateFormat(ISO8601_DATE_FORMAT, Locale.US));
		}
		dumper.setCsvWriter(createCsvWriter(csvDocuments, kind));
		return dumper;
	}

	/**
	 * CsvEmittingSampleVisitor closes its writers ignoring errors; the writer still records them.
	 */
	private void checkCsvWriter(CsvWriter csvWriter) throws IOException {
		if (csvWriter != null && csvWriter.checkError()) {
			throw new IOException("Failed to write the CSV sheets of Trial#" + trialId);
		}
	}

	private void checkVisit(Either<? extends Throwable, Boolean> result, String what) throws IOException {
		if (result.isLeft()) {
			Throwable t = result.left();
			if (t instanceof IOException) {
				throw (IOException) t;
			}
			throw new IOException("Failed to read " + what + " of Trial#" + trialId, t);
		}
	}

	private Gson createGson() {
		GsonBuilder builder = JsonUtil.newGsonBuilder(JSON_DATE_FORMAT);
		if (isDevMode) {
			builder.setPrettyPrinting();
		}
		return builder.create();
	}

	/**
	 * The markers are empty entries whose last name segment is the number. DB_VERSION repeats the
	 * database version for readers that look for it instead.
	 */
	private void writeVersionEntries(ZipOutputStream zos) throws IOException {
		int databaseVersion = exportHelper.getDatabaseVersion();
		writeEmptyEntry(zos, filename + "/databaseVersion/" + databaseVersion);
		writeEmptyEntry(zos, filename + "/exportVersion/" + EXPORT_VERSION);
		writeEmptyEntry(zos, filename + "/kdsmartVersion/" + exportHelper.getKdsmartVersionCode());

		zos.putNextEntry(new ZipEntry(filename + EntryKey.DB_VERSION.filename));
		zos.write((databaseVersion + "\n").getBytes(UTF8));
		zos.closeEntry();
	}

	private static void writeEmptyEntry(ZipOutputStream zos, String name) throws IOException {
		zos.putNextEntry(new ZipEntry(name));
		zos.closeEntry();
	}

	private void writeJsonEntry(ZipOutputStream zos, Gson gson, EntryKey key, Object content) throws IOException {
		zos.putNextEntry(new ZipEntry(filename + key.filename));
		// Not closed: that would close the zip.
		Writer w = new OutputStreamWriter(zos, UTF8);
		try {
			gson.toJson(content, w);
		} catch (JsonIOException e) {
			throw new IOException("Failed to write " + key.filename.substring(1), e);
		}
		w.flush();
		zos.closeEntry();
	}

	/**
	 * Each plot's media files go under attachments/&lt;plotIdent&gt;/, a specimen's one folder further
	 * down named by its number. Missing files, names WorkPackageReader would not accept and plots
	 * it could not find again are logged and skipped.
	 */
	private void writeAttachments(ZipOutputStream zos, Trial trial, List<Plot> plots) throws IOException {
		Closure<Pair<WhyMissing, String>> missingFileLogger = new Closure<Pair<WhyMissing, String>>() {
			@Override
			public void execute(Pair<WhyMissing, String> missing) {
				logProvider.w(TAG, "Media file not exported (" + missing.first + "): " + missing.second);
			}
		};

		Set<String> entryNames = new HashSet<>();
		byte[] buf = new byte[8192];
		for (Plot plot : plots) {
			Map<Integer, List<File>> filesBySpecimenNumber =
					exportHelper.getMediaFilesBySpecimenNumber(sampleGroupChoice, trialId, plot, missingFileLogger);
			if (filesBySpecimenNumber.isEmpty()) {
				continue;
			}
			String plotIdent = getAttachmentPlotIdent(trial.getPlotIdentSummary(), plot);
			if (plotIdent == null) {
				logProvider.w(TAG, "Media files of Plot#" + plot.getPlotId() + " not exported: the plot has no identifier");
				continue;
			}
			for (Map.Entry<Integer, List<File>> entry : filesBySpecimenNumber.entrySet()) {
				String folder = filename + "/attachments/" + plotIdent + "/";
				if (!PlotOrSpecimen.isSpecimenNumberForPlot(entry.getKey())) {
					folder += entry.getKey() + "/";
				}
				for (File file : entry.getValue()) {
					String name = folder + file.getName();
					if (!MEDIA_FILE_NAME.matcher(file.getName()).matches()) {
						logProvider.w(TAG, "Media file not exported (not jpg, png or 3gp): " + file.getPath());
						continue;
					}
					if (!entryNames.add(name)) {
						logProvider.w(TAG, "Media file not exported (same name as another): " + file.getPath());
						continue;
					}
					zos.putNextEntry(new ZipEntry(name));
					InputStream is = new FileInputStream(file);
					try {
						int nr;
						while (-1 != (nr = is.read(buf))) {
							zos.write(buf, 0, nr);
						}
					} finally {
						is.close();
					}
					zos.closeEntry();
				}
			}
		}
	}

	/**
	 * As WorkPackageReader finds plots again: userPlotId, else "block,column,row" when the trial
	 * uses blocks, else "column,row" when it has both. Otherwise null.
	 */
	private static String getAttachmentPlotIdent(PlotIdentSummary pis, Plot plot) {
		Integer userPlotId = plot.getUserPlotId();
		if (userPlotId != null) {
			return String.valueOf(userPlotId);
		}
		if (pis.getIsUsedForBlocks()) {
			return plot.getPlotBlock() + "," + plot.getPlotColumn() + "," + plot.getPlotRow();
		}
		if (pis.hasXandY()) {
			return plot.getPlotColumn() + "," + plot.getPlotRow();
		}
		return null;
	}

	private void setProgressNote(String note) {
		if (progressReporter != null) {
			progressReporter.setProgressNote(note);
		}
	}

	private void setProgressCount(int count) {
		if (progressReporter != null) {
			progressReporter.setProgressCount(count);
		}
	}

	private static class CollectingVisitor<T> implements TrialItemVisitor<T> {
		private final List<T> list;

		CollectingVisitor(List<T> list) {
			this.list = list;
		}

		@Override
		public boolean consumeItem(T item) {
			list.add(item);
			return true;
		}

		@Override
		public void setExpectedItemCount(int count) {
		}
	}
}
