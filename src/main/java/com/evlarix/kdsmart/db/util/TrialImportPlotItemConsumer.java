/*
 * Imports the rows of a trial file one line at a time: the parser hands consumeItem a Plot filled
 * from the line, plus the line's values by column and by heading. consumeItem settles the trial,
 * calling addTrial the first time a name is met, then writes the plot, its tags and specimens, and
 * one sample per trait column and target specimen. Traits, trait instances, tags, parsed headings
 * and per-trial sort-order counters are cached in maps that live as long as the consumer, so later
 * lines reuse rows that earlier lines created. setAllFieldsByName must be called before any line
 * that creates a new trial, because addTrial reads that map. Problems come back as an ImportError,
 * with database exceptions turned into one, and counts and created items build up in a single
 * ImportTrialResult.
 */
package com.evlarix.kdsmart.db.util;

import com.evlarix.android.CancelChecker;
import com.evlarix.kdsmart.db.ImportTrialResult;
import com.evlarix.kdsmart.db.KDSmartPreferencesProvider;
import com.evlarix.kdsmart.db.csvio.ImportAsHeading;
import com.evlarix.kdsmart.db.csvio.ImportAsHeading.ImportAs;
import com.evlarix.kdsmart.db.csvio.ImportAsInfo;
import com.evlarix.kdsmart.db.csvio.ImportError;
import com.evlarix.kdsmart.db.csvio.ParsedHeadingInfo;
import com.evlarix.kdsmart.db.csvio.PlotIdentCollector;
import com.evlarix.kdsmart.db.entities.ParsedTraitName;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.TraitNameAndInstanceParser;
import com.evlarix.kdsmart.db.entities.TraitNameStyle;
import com.evlarix.kdsmart.db.entities.TraitValue;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialBundle;
import com.evlarix.kdsmart.db.entities.TrialBundleMember;
import com.evlarix.util.LogProvider;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections15.Closure;
import org.apache.commons.collections15.Factory;

/**
 * Creates, inside the caller's database batch, the trials, plots, specimens, trait instances,
 * samples and plot tags of a trial file, one plot per data line, and counts them in the
 * ImportTrialResult.
 * <p>
 * Each line's plot goes into the trial named in its TRIAL_NAME column, or the trial named when
 * the import was started. A trial is created when first named, unless it is the pre-existing
 * trial, and takes its other TRIAL_* values from that line. With a trial bundle name, the trials
 * are put in a new bundle of that name.
 * <p>
 * Each trait column gives every plot (TRAIT_FOR_PLOT) or every specimen it names (TRAIT_FOR_SPECIMEN,
 * "#n" for specimen n, "#*" for all) a sample of that trait instance, scored when the cell has a
 * value. The trait is found by name or created (as a TEXT trait), and the trait instance is created
 * in each trial. A plot has the specimens numbered 1 to its SPECIMEN_COUNT and those named by
 * "#n" headings.
 */
public class TrialImportPlotItemConsumer implements ParsedHeadingInfo.ItemConsumer<Plot> {

	/**
	 * String.split takes a regular expression, so the pipe is escaped; a bare "|" would match the
	 * empty string and split between every character.
	 */
	private static final String TAG_SEPARATOR_REGEX = "\\|";

	private final Trial preExistingTrial;
	private final String trialName;
	private final String trialBundleName;
	private final boolean elapsedDaysAsInteger;
	private final LogProvider logProvider;
	private final Date measureDateTime;
	private final Factory<Sample> sampleFactory;
	private final PlotIdentCollector plotIdentCollector;
	private final TraitNameAndInstanceParser traitNameParser;
	private final TraitNameStyle traitNameStyle;
	private final CancelChecker cancelChecker;
	private final PlotIdentCollector.BarcodeCheck barcodeCheck;
	private final ItemConsumerHelper itemConsumerHelper;

	/**
	 * The trait columns in column order.
	 */
	private final Map<Integer, ImportAsHeading> traitImportAsHeadingByColumnIndex;

	/**
	 * One result for the consumer's whole life: counts add up across lines, and trialByTrialName
	 * also records which trials this import has already handled.
	 */
	private final ImportTrialResult importTrialResult = new ImportTrialResult();
	/**
	 * Fixed at construction, so every row this import creates carries the same downloaded date.
	 */
	private final Date importDate = new Date();
	private final DateFormat traitValueDateFormat = TraitValue.getTraitValueDateFormat();

	/**
	 * Null until setAllFieldsByName is called; addTrial dereferences it whenever it creates a
	 * trial.
	 */
	private Map<Class<?>, Map<String, Field>> allFieldsByName;

	private final Map<Integer, ParsedTraitName> parsedTraitNameByColumnIndex = new HashMap<Integer, ParsedTraitName>();
	/**
	 * Lower-cased keys make "Height" and "height" resolve to one trait within an import.
	 */
	private final Map<String, Trait> traitByLowcaseName = new HashMap<String, Trait>();
	/**
	 * Keyed "trialId:traitId:instanceNumber", so the same trait and instance number in two trials
	 * gives two separate instances.
	 */
	private final Map<String, TraitInstance> traitInstanceByKey = new HashMap<String, TraitInstance>();
	/**
	 * Holds the last scoring sort order given out in each trial.
	 */
	private final Map<Integer, Integer> traitInstanceCountByTrialId = new HashMap<Integer, Integer>();
	private final Map<String, Tag> tagByLowcaseLabel = new HashMap<String, Tag>();

	public TrialImportPlotItemConsumer(Trial preExistingTrial,
			String trialName,
			String trialBundleName,
			boolean elapsedDaysAsInteger,
			LogProvider logProvider,
			Date importMeasuredDateTime,
			Factory<Sample> sampleFactory,
			PlotIdentCollector plotIdentCollector,
			TraitNameStyle traitNameStyle,
			Map<Integer, ImportAsHeading> traitImportAsHeadingByColumnIndex,
			CancelChecker cancelChecker,
			PlotIdentCollector.BarcodeCheck barcodeCheck,
			ItemConsumerHelper itemConsumerHelper)
	{
		this.preExistingTrial = preExistingTrial;
		this.trialName = trialName;
		this.trialBundleName = trialBundleName;
		this.elapsedDaysAsInteger = elapsedDaysAsInteger;
		this.logProvider = logProvider;
		// With no measured time given, scored samples get the TraitValue import constant instead.
		this.measureDateTime = importMeasuredDateTime != null
				? importMeasuredDateTime
				: TraitValue.MEASURED_DATE_TIME_FROM_IMPORT;
		this.sampleFactory = sampleFactory;
		this.plotIdentCollector = plotIdentCollector;
		this.traitNameStyle = traitNameStyle;
		this.traitNameParser = new TraitNameAndInstanceParser(traitNameStyle);
		// The TreeMap copy iterates in ascending column index. This order decides the scoring sort
		// order of new instances and which column wins when two columns target the same sample.
		this.traitImportAsHeadingByColumnIndex = new TreeMap<Integer, ImportAsHeading>(traitImportAsHeadingByColumnIndex);
		this.cancelChecker = cancelChecker;
		this.barcodeCheck = barcodeCheck;
		this.itemConsumerHelper = itemConsumerHelper;
	}

	public ImportTrialResult getImportTrialResult() {
		return importTrialResult;
	}

	/**
	 * Announces the trials, traits and tags created. Called once the trials are complete.
	 */
	public void notifyCreatedTTT() {
		// Only delegates; the helper decides what is announced.
		itemConsumerHelper.notifyCreatedTTT();
	}

	@Override
	public void setAllFieldsByName(Map<Class<?>, Map<String, Field>> allFieldsByName) {
		// Must arrive before the first line that names a new trial.
		this.allFieldsByName = allFieldsByName;
	}

	@Override
	public ImportError consumeItem(LogProvider errorLogReporter,
			int lineNumber,
			Plot plot,
			ImportAsInfo importAsInfo,
			int sampleGroupId,
			Map<Integer, String> valueByColumnIndex,
			KDSmartPreferencesProvider preferencesProvider)
	{
		// Checked before any write, so a cancelled line leaves nothing in the database.
		if (cancelChecker != null && cancelChecker.isCancelRequested()) {
			return ImportError.createCancelled(lineNumber);
		}

		try {
			String lineTrialName = trimmed(importAsInfo.getValue(ImportAs.TRIAL_NAME));
			// Fallback order is the line's TRIAL_NAME, then the constructor's trialName, then the
			// pre-existing trial's name. For example, a blank cell with trialName null and a
			// pre-existing trial "T1" gives "T1".
			if (lineTrialName.isEmpty()) {
				lineTrialName = trialName != null && ! trialName.isEmpty() ? trialName
						: (preExistingTrial == null ? "" : preExistingTrial.getTrialName());
			}
			if (lineTrialName.isEmpty()) {
				return new ImportError(lineNumber, "Missing Trial Name");
			}

			Trial trial = importTrialResult.trialByTrialName.get(lineTrialName);
			if (trial == null) {
				// On success addTrial has put the trial into trialByTrialName, so the second
				// lookup below finds it.
				ImportError error = addTrial(lineNumber, lineTrialName, importAsInfo);
				if (error != null) {
					return error;
				}
				trial = importTrialResult.trialByTrialName.get(lineTrialName);
			}

			plot.setTrialId(trial.getTrialId());
			plot.setDateDownloaded(importDate);
			String plotType = importAsInfo.getValue(ImportAs.PLOT_TYPE);
			if (plotType != null) {
				plot.setPlotType(plotType.trim());
			}

			// Identifiers are collected and checked before the plot is written, so a line rejected
			// here creates no plot.
			ImportError error = plotIdentCollector.collectPlotIdentifiers(
					lineNumber, plot, trial.getTrialName(), barcodeCheck, logProvider);
			if (error != null) {
				return error;
			}

			// The tags, specimens and samples below all read plot.getPlotId(), so the plot is
			// written first.
			itemConsumerHelper.createNewItemInDatabase(Plot.class, plot);
			++importTrialResult.plotCount;

			String tagLabels = importAsInfo.getValue(ImportAs.PLOT_TAGS);
			if (tagLabels != null) {
				List<Tag> tags = getTags(tagLabels);
				if (! tags.isEmpty()) {
					itemConsumerHelper.setPlotTags(plot, sampleGroupId, tags);
				}
			}

			// A TreeSet keeps the numbers ascending and without duplicates. SPECIMEN_COUNT 3 with
			// headings "#2" and "#5" gives {1, 2, 3, 5}, which is four specimens. A count of zero
			// or less adds nothing.
			Set<Integer> specimenNumbers = new TreeSet<Integer>();
			if (importAsInfo.specimenCountImportAsHeading != null) {
				String countValue = trimmed(importAsInfo.valueByIasHeading.get(importAsInfo.specimenCountImportAsHeading));
				if (! countValue.isEmpty()) {
					int count;
					try {
						count = Integer.parseInt(countValue);
					} catch (NumberFormatException e) {
						return new ImportError(lineNumber, importAsInfo.specimenCountImportAsHeading, "Invalid Value", countValue, e);
					}
					for (int n = 1; n <= count; ++n) {
						specimenNumbers.add(n);
					}
				}
			}
			// Only specimen-level headings naming one specimen add numbers here; "#*" headings add
			// none.
			for (Map.Entry<Integer, ImportAsHeading> entry : traitImportAsHeadingByColumnIndex.entrySet()) {
				if (ImportAs.TRAIT_FOR_SPECIMEN == entry.getValue().importAsChosen) {
					int snum = getParsedTraitName(entry.getKey(), entry.getValue()).specimenNumber;
					if (PlotOrSpecimen.isSpecimenNumberForSpecimen(snum)) {
						specimenNumbers.add(snum);
					}
				}
			}
			for (Integer snum : specimenNumbers) {
				Specimen specimen = new Specimen();
				specimen.setTrialId(trial.getTrialId());
				specimen.setPlotId(plot.getPlotId());
				specimen.setSpecimenNumber(snum);
				specimen.setPlotColumn(plot.getPlotColumn());
				specimen.setPlotRow(plot.getPlotRow());
				specimen.setPlotBlock(plot.getPlotBlock());
				specimen.setDateDownloaded(importDate);
				itemConsumerHelper.createNewItemInDatabase(Specimen.class, specimen);
			}

			// A sample already made for an instance and specimen is not made again by a later column.
			Set<String> sampleKeys = new HashSet<String>();
			for (Map.Entry<Integer, ImportAsHeading> entry : traitImportAsHeadingByColumnIndex.entrySet()) {
				ImportAsHeading hdg = entry.getValue();
				ParsedTraitName ptn = getParsedTraitName(entry.getKey(), hdg);
				boolean forPlot = ImportAs.TRAIT_FOR_PLOT == hdg.importAsChosen;

				TraitInstance traitInstance = getTraitInstance(trial, ptn.traitName, ptn.instanceNumber,
						forPlot ? TraitLevel.PLOT : TraitLevel.SPECIMEN);

				List<Integer> sampleSpecimenNumbers = new ArrayList<Integer>();
				if (forPlot) {
					sampleSpecimenNumbers.add(PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT);
				}
				else if (PlotOrSpecimen.isSpecimenNumberForSpecimen(ptn.specimenNumber)) {
					sampleSpecimenNumbers.add(ptn.specimenNumber);
				}
				else {
					// A heading with no single specimen number targets every specimen of this
					// plot. If the plot has none, the column makes no samples.
					sampleSpecimenNumbers.addAll(specimenNumbers);
				}

				// An empty or missing cell still creates a sample, only unscored.
				String value = trimmed(valueByColumnIndex.get(entry.getKey()));
				for (Integer snum : sampleSpecimenNumbers) {
					// The key is built from the trait and instance number, not the column, so only
					// the lowest-indexed column creates a given sample. With "Height#*" before
					// "Height#2", specimen 2 gets its sample from the first column, and the second
					// column's value is ignored.
					if (! sampleKeys.add(traitInstance.getTraitId() + ":" + traitInstance.getInstanceNumber() + "@" + snum)) {
						continue;
					}
					// The first failing sample ends the line, and the remaining columns are not
					// processed.
					error = addSample(lineNumber, hdg, trial, plot, snum, traitInstance, value);
					if (error != null) {
						return error;
					}
					if (forPlot) {
						++importTrialResult.plotSampleCount;
					}
					else {
						++importTrialResult.specimenSampleCount;
					}
				}
			}
		}
		catch (CreateItemException e) {
			// Both kinds of database failure are reported with the same message.
			return new ImportError(lineNumber, "Database Problem", e);
		}
		catch (IOException e) {
			return new ImportError(lineNumber, "Database Problem", e);
		}

		return null;
	}

	/**
	 * Maps null to "", so callers only need to test isEmpty.
	 */
	private static String trimmed(String value) {
		return value == null ? "" : value.trim();
	}

	/**
	 * Creates the trial (unless it is the pre-existing one), sets its TRIAL_* values from the line
	 * and records it in the result, adding it to the trial bundle when there is one.
	 */
	private ImportError addTrial(int lineNumber, String name, ImportAsInfo importAsInfo) throws CreateItemException {
		Trial trial;
		// The pre-existing trial is used as it is: nothing is created, and the line's TRIAL_*
		// values are not applied. It still joins the bundle below.
		if (preExistingTrial != null && name.equals(preExistingTrial.getTrialName())) {
			trial = preExistingTrial;
		}
		else {
			trial = new Trial();
			trial.setTraitNameStyle(traitNameStyle);
			trial.setDateDownloaded(importDate);

			// Every heading whose ImportAs maps to a Trial field is set by reflection. TRIAL_NAME
			// is skipped because the resolved name is set after the loop.
			Map<String, Field> trialFieldsByName = allFieldsByName.get(Trial.class);
			for (Map.Entry<ImportAsHeading, String> entry : importAsInfo.valueByIasHeading.entrySet()) {
				ImportAsHeading hdg = entry.getKey();
				ImportAs ias = hdg.importAsChosen;
				if (Trial.class != ias.implClass || ias.fieldName == null || ImportAs.TRIAL_NAME == ias) {
					continue;
				}
				String value = trimmed(entry.getValue());
				try {
					Field field = trialFieldsByName.get(ias.fieldName);
					// Any failure, including a field name absent from the map or a conversion the
					// check rejects, becomes an "Invalid Value" error for that heading, and no
					// trial is created.
					field.set(trial, ImportAsHeading.checkAndConvertValue(hdg, Trial.class, field, value));
				} catch (Exception e) {
					return new ImportError(lineNumber, hdg, "Invalid Value", value, e);
				}
			}
			trial.setTrialName(name);

			itemConsumerHelper.createNewItemInDatabase(Trial.class, trial);
		}
		importTrialResult.trialByTrialName.put(name, trial);

		// The bundle is created with the first trial that has one and is then shared by every
		// later trial of this import. Each trial gets its own member row.
		if (trialBundleName != null && ! trialBundleName.trim().isEmpty()) {
			if (importTrialResult.trialBundle == null) {
				TrialBundle bundle = new TrialBundle();
				bundle.setBundleName(trialBundleName.trim());
				itemConsumerHelper.createNewItemInDatabase(TrialBundle.class, bundle);
				importTrialResult.trialBundle = bundle;
			}
			TrialBundleMember member = new TrialBundleMember();
			member.setBundleId(importTrialResult.trialBundle.getBundleId());
			member.setItemId(trial.getTrialId());
			itemConsumerHelper.createNewItemInDatabase(TrialBundleMember.class, member);
		}
		return null;
	}

	/**
	 * Each heading is parsed once and then served from the cache, because both loops in
	 * consumeItem ask for it on every line.
	 */
	private ParsedTraitName getParsedTraitName(Integer columnIndex, ImportAsHeading hdg) {
		ParsedTraitName result = parsedTraitNameByColumnIndex.get(columnIndex);
		if (result == null) {
			result = traitNameParser.parseNameAndInstanceNumber(hdg.heading);
			parsedTraitNameByColumnIndex.put(columnIndex, result);
		}
		return result;
	}

	/**
	 * The trait instance of the trial, created with the trait (when no trait has the name) on first
	 * use. Instances are used for scoring in the order their columns are first met.
	 */
	private TraitInstance getTraitInstance(Trial trial, String traitName, int instanceNumber, TraitLevel level)
	throws IOException, CreateItemException
	{
		String lowcaseName = traitName.toLowerCase();
		Trait trait = traitByLowcaseName.get(lowcaseName);
		if (trait == null) {
			// The lookup uses the original spelling. A newly created trait takes its level from
			// the first column that uses it.
			trait = itemConsumerHelper.findTraitByName(traitName);
			if (trait == null) {
				trait = new Trait();
				trait.setTraitName(traitName);
				trait.setTraitLevel(level);
				trait.setTraitDataType(TraitDataType.TEXT);
				trait.setDateDownloaded(importDate);
				itemConsumerHelper.createNewItemInDatabase(Trait.class, trait);
				importTrialResult.traitsAdded.add(trait);
			}
			traitByLowcaseName.put(lowcaseName, trait);
		}

		String key = trial.getTrialId() + ":" + trait.getTraitId() + ":" + instanceNumber;
		TraitInstance traitInstance = traitInstanceByKey.get(key);
		if (traitInstance == null) {
			// Sort orders count up per trial: the first new instance in a trial gets 1 and the
			// next gets 2. Another trial starts again at 1.
			Integer count = traitInstanceCountByTrialId.get(trial.getTrialId());
			int sortOrder = count == null ? 1 : count + 1;
			traitInstanceCountByTrialId.put(trial.getTrialId(), sortOrder);

			traitInstance = new TraitInstance();
			// addSample reads traitInstance.trait to check the data type, so the trait is attached
			// here.
			traitInstance.trait = trait;
			traitInstance.setTrialId(trial.getTrialId());
			traitInstance.setTraitId(trait.getTraitId());
			traitInstance.setInstanceNumber(instanceNumber);
			traitInstance.setUsedForScoring(true);
			traitInstance.setScoringSortOrder(sortOrder);
			traitInstance.setDateDownloaded(importDate);
			itemConsumerHelper.createNewItemInDatabase(TraitInstance.class, traitInstance);
			traitInstanceByKey.put(key, traitInstance);
		}
		return traitInstance;
	}

	/**
	 * Creates the sample, scored with the value when there is one. The value of an ELAPSED_DAYS
	 * trait is made into a number of days.
	 */
	private ImportError addSample(int lineNumber, ImportAsHeading hdg,
			Trial trial, Plot plot, int specimenNumber, TraitInstance traitInstance, String value)
	throws CreateItemException
	{
		Sample sample = sampleFactory.create();
		sample.setTrialId(trial.getTrialId());
		sample.setPlotId(plot.getPlotId());
		sample.setSpecimenNumber(specimenNumber);
		sample.setTraitId(traitInstance.getTraitId());
		sample.setTraitInstanceNumber(traitInstance.getInstanceNumber());
		sample.setDateDownloaded(importDate);

		if (! value.isEmpty()) {
			sample.setTraitValue(value);
			// The measured time is set only on scored samples.
			sample.setMeasureDateTime(measureDateTime);

			if (TraitDataType.ELAPSED_DAYS == traitInstance.trait.getTraitDataType()) {
				// ensureTraitValueOkForElapsedDays reports bad values through the closure, so any
				// collected value fails the line. A thrown ElapsedDaysException is reported
				// separately with its cause.
				final List<String> invalid = new ArrayList<String>();
				try {
					TraitValue.ensureTraitValueOkForElapsedDays(elapsedDaysAsInteger, traitValueDateFormat,
							trial.getTrialPlantingDate(), sample,
							new Closure<String>() {
								@Override
								public void execute(String v) {
									invalid.add(v);
								}
							});
				} catch (ElapsedDaysException e) {
					return new ImportError(lineNumber, hdg, "Invalid Value", value, e);
				}
				if (! invalid.isEmpty()) {
					return new ImportError(lineNumber, hdg, "Invalid Elapsed Days Value", value, null);
				}
			}
		}

		// The sample is written only after the value has passed validation.
		itemConsumerHelper.createNewItemInDatabase(Sample.class, sample);
		return null;
	}

	/**
	 * The tags for labels separated by '|', each found by label (ignoring case) or created.
	 */
	private List<Tag> getTags(String labels) throws IOException, CreateItemException {
		List<Tag> result = new ArrayList<Tag>();
		// "Dry| wet ||DRY" yields the labels "Dry", "wet" and "DRY", skipping the empty piece.
		// "DRY" hits the cached tag for "Dry", and the contains check keeps it once, giving two
		// tags.
		for (String s : labels.split(TAG_SEPARATOR_REGEX)) {
			String label = s.trim();
			if (label.isEmpty()) {
				continue;
			}
			String lowcaseLabel = label.toLowerCase();
			Tag tag = tagByLowcaseLabel.get(lowcaseLabel);
			if (tag == null) {
				List<Tag> existing = itemConsumerHelper.getAllComments(label);
				if (existing.isEmpty()) {
					tag = new Tag();
					tag.setLabel(label);
					tag.setDescription(label);
					tag.setDateDownloaded(importDate);
					itemConsumerHelper.createNewItemInDatabase(Tag.class, tag);
					importTrialResult.tagsAdded.add(tag);
				}
				else {
					// When the helper returns several tags for the label, the first is used.
					tag = existing.get(0);
				}
				tagByLowcaseLabel.put(lowcaseLabel, tag);
			}
			if (! result.contains(tag)) {
				result.add(tag);
			}
		}
		return result;
	}
}
