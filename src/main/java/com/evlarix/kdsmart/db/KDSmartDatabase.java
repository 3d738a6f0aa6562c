package com.evlarix.kdsmart.db;

import com.evlarix.android.CancelChecker;
import com.evlarix.kdsmart.db.csvio.ImportError;
import com.evlarix.kdsmart.db.csvio.ParsedHeadingInfo;
import com.evlarix.kdsmart.db.csvio.PlotIdentCollector;
import com.evlarix.kdsmart.db.entities.BundleFunctions;
import com.evlarix.kdsmart.db.entities.MediaFileRecord;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.PlotPosition;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.TagBundle;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitBundle;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitNameStyle;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.kdsmart.db.entities.TrialBundle;
import com.evlarix.kdsmart.db.ormlite.sqlentities.TagPlotUse;
import com.evlarix.kdsmart.db.util.ExportOutputHelper;
import com.evlarix.kdsmart.db.util.ItemConsumerHelper;
import com.evlarix.kdsmart.db.util.ProgressReporter;
import com.evlarix.kdsmart.db.util.ProgressUpdater;
import com.evlarix.kdsmart.db.util.SampleOrder;
import com.evlarix.kdsmart.db.util.TagImportTransactions;
import com.evlarix.kdsmart.db.util.TraitImportTransactions;
import com.evlarix.kdsmart.db.util.TrialImportPlotItemConsumer;
import com.evlarix.kdsmart.db.util.UnscoredSampleEmitter;
import com.evlarix.kdsmart.db.util.WhyMissing;
import com.evlarix.kdsmart.kdxs.TrialInfo;
import com.evlarix.kdsmart.scoring.PlotVisitListInfo;
import com.evlarix.util.Either;
import com.evlarix.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Closure;
import org.apache.commons.collections15.Factory;
import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.Transformer;

/**
 * A KDSmart database: trials with their plots, specimens, trait instances, samples, attributes
 * and media files, plus the traits, tags and bundles they use.
 * <p>
 * AbstractKDSmartDatabase implements the shared behaviour (imports, exports, plot collection for
 * scoring, plot visit lists, demo data); the storage methods are implemented by the concrete
 * database. Visits call their visitor once per item; a Predicate visitor returning false, or a
 * TrialItemVisitor whose consumeItem returns false, stops the visit. Save methods write the
 * generated id back into a new entity.
 * <p>
 * The database runs batches for BundleFunctions too, being a BundleFunctions.BatchRunner.
 */
public interface KDSmartDatabase extends BundleFunctions.BatchRunner {

	/**
	 * Which trait instances a visit returns, and whether each is given its Trait
	 * (TraitInstance.trait).
	 */
	enum WithTraitOption {
		ALL_WITH_TRAITS(true, true),
		/**
		 * The instances are not given their Trait.
		 */
		ALL_WITHOUT_TRAITS(true, false),
		/**
		 * Instances of CALC (calculated) traits are left out.
		 */
		ONLY_NON_CALC_TRAITS(false, true),
		;

		private final boolean includesCALC;
		private final boolean returnTraits;

		WithTraitOption(boolean includesCALC, boolean returnTraits) {
			this.includesCALC = includesCALC;
			this.returnTraits = returnTraits;
		}

		public boolean includesCALC() {
			return includesCALC;
		}

		public boolean shouldReturnTraits() {
			return returnTraits;
		}
	}

	/**
	 * Whether each visited Plot gets its PlotAttributeValues loaded.
	 */
	enum WithPlotAttributesOption {
		WITH_PLOT_ATTRIBUTES,
		WITHOUT_PLOT_ATTRIBUTES,
	}

	// ////////////////////////////////////////////////////////////////////
	// The database itself

	String getDatabaseName();

	File getDatabaseFile();

	File getPicturesMediaDir();

	File getMusicMediaDir();

	void shutdown();

	void setVerboseMode(boolean b);

	boolean isVerboseMode();

	/**
	 * The schema version of the database, e.g. 36.
	 */
	int getDatabaseVersion();

	/**
	 * The version code of the KDSmart application that owns the database.
	 */
	int getKdsmartVersionCode();

	/**
	 * Identifies the device the database is on; it is part of export file names.
	 */
	String getDeviceIdentifier();

	/**
	 * Runs the handler in one transaction. An exception thrown by the handler rolls the batch back
	 * and is returned as left. Otherwise the batch is committed only if checkSuccess accepts the
	 * result, which is returned as right either way.
	 */
	@Override
	<T> Either<Exception, T> doBatch(BatchHandler<T> handler);

	/**
	 * @return a new helper, whose count of items added starts at 0
	 */
	ItemConsumerHelper getItemConsumerHelper();

	/**
	 * Ids are valid only when non-null and positive.
	 */
	boolean isValidTrialId(Integer id);

	boolean isValidTraitId(Integer id);

	// ////////////////////////////////////////////////////////////////////
	// Change notification

	void notifyTrialChanged(Trial trial);

	void notifyTrialAdded(Trial trial);

	void notifyTraitChanged(Trait trait);

	void notifyTraitAdded(Trait trait);

	void notifyTraitListChanged(int selectedTraitId);

	void notifyTagListChanged(int selectedTagId);

	// ////////////////////////////////////////////////////////////////////
	// Trials

	/**
	 * @return a new, mutable list of all the trials
	 */
	List<Trial> getTrials() throws IOException;

	/**
	 * @return the trial, or null if there is none with that id
	 */
	Trial getTrial(int trialId) throws IOException;

	/**
	 * @return the trial with exactly this name, or null if there is none
	 */
	Trial findTrialByName(String trialName) throws IOException;

	/**
	 * The trial with its trial attributes, plot attributes and the ids of the traits its trait
	 * instances use. The lists are mutable.
	 *
	 * @return null if there is no trial with that id
	 */
	TrialInfo getTrialInfo(int trialId) throws IOException;

	/**
	 * As getTrialInfo(trialId), but trialTraitIds is left empty unless withTraitIds.
	 */
	TrialInfo getTrialInfo(int trialId, boolean withTraitIds) throws IOException;

	/**
	 * Creates the trial when its id is not positive, otherwise updates it.
	 *
	 * @param trialAttributes when not null, these attributes are given the trial's id and saved
	 *            with it
	 * @param notify when true, listeners are told the trial was added or changed
	 * @throws IOException if the trial or its attributes could not be saved
	 */
	void saveTrial(Trial trial, List<TrialAttribute> trialAttributes, boolean notify) throws IOException;

	/**
	 * Same as saveTrial(trial, null, true).
	 */
	void saveTrial(Trial trial) throws IOException;

	/**
	 * Deletes the trials with everything that belongs to them: plots, specimens, attributes, trait
	 * instances, samples, tag uses, media file records, bundle memberships and plot visit lists.
	 */
	void deleteTrials(int[] trialIds) throws IOException;

	/**
	 * @return the trial's PlotIdentSummary as stored, without parsing it
	 */
	String readPlotIdentSummaryStringFromDb(Trial trial) throws IOException;

	List<TrialAttribute> getAllTrialAttributes(int trialId) throws IOException;

	// ////////////////////////////////////////////////////////////////////
	// Plots, plot attributes and specimens

	/**
	 * Visits the trial's plots with a SampleManager for the sample group choice: each plot has its
	 * specimens (and, for a choice with tags, its tags). No checked exception is thrown: a failure
	 * is returned as left.
	 *
	 * @return right(true) when every plot was visited, right(false) when the visitor stopped the
	 *         visit
	 */
	Either<? extends Throwable, Boolean> visitPlotsForTrial(int trialId,
			SampleGroupChoice sampleGroupChoice,
			WithPlotAttributesOption withPlotAttributes,
			TrialItemVisitor<Plot> visitor);

	/**
	 * @param update true for a plot already stored, whose row is updated; false for a new plot,
	 *            which is created
	 */
	void savePlot(Plot plot, boolean update) throws IOException;

	int getPlotCount(Trial trial) throws IOException;

	/**
	 * Visits the (column, row) position of each of the trial's plots.
	 */
	void visitPlotPositions(int trialId, SampleGroupChoice sampleGroupChoice, Closure<PlotPosition> visitor)
	throws IOException;

	/**
	 * Records, in the sample group, that the tags are on the plot (specimenNumber
	 * ORGANISM_NUMBER_IS_PLOT) or on its specimen, and that removedTags (may be null) no longer
	 * are. Tags already recorded there are not recorded twice.
	 */
	void setPlotTags(Plot plot, int specimenNumber, PlotOrSpecimen plotOrSpecimen,
			int sampleGroupId, List<Tag> tags, Set<Tag> removedTags)
	throws IOException;

	List<PlotAttribute> getAllPlotAttributesForTrial(int trialId) throws IOException;

	/**
	 * @see #visitPlotsForTrial(int, SampleGroupChoice, WithPlotAttributesOption, TrialItemVisitor)
	 */
	Either<? extends Throwable, Boolean> visitPlotAttributesForTrial(int trialId,
			TrialItemVisitor<PlotAttribute> visitor);

	List<PlotAttributeValue> getPlotAttributeValues(int trialId, int plotId) throws IOException;

	/**
	 * @see #visitPlotsForTrial(int, SampleGroupChoice, WithPlotAttributesOption, TrialItemVisitor)
	 */
	Either<? extends Throwable, Boolean> visitPlotAttributeValuesForTrial(int trialId,
			TrialItemVisitor<PlotAttributeValue> visitor);

	/**
	 * Deletes the plot attribute values, then the plot attributes.
	 */
	void deletePlotAttributeAndPlotAttributeValue(List<PlotAttribute> plotAttributes,
			List<PlotAttributeValue> plotAttributeValues)
	throws IOException;

	void visitSpecimensForTrial(int trialId, Predicate<Specimen> visitor) throws IOException;

	/**
	 * @param update true for a specimen already stored, whose row is updated; false for a new
	 *            specimen, which is created
	 */
	void saveSpecimen(Specimen specimen, boolean update) throws IOException;

	// ////////////////////////////////////////////////////////////////////
	// Traits and trait instances

	List<Trait> getTraits() throws IOException;

	/**
	 * @return all the traits by trait id
	 */
	Map<Integer, Trait> getTraitMap() throws IOException;

	/**
	 * @return the trait, or null if there is none with that id
	 */
	Trait getTrait(int traitId) throws IOException;

	/**
	 * @param update true for a trait already stored, whose row is updated; false for a new trait,
	 *            which is created
	 * @param notify when true, listeners are told the trait was added or changed
	 */
	void saveTrait(Trait trait, boolean update, boolean notify) throws IOException;

	/**
	 * Deletes the traits, with their bundle memberships. Traits still used by a trial must not be
	 * passed (see getTrialsUsedByTraitId).
	 */
	void deleteTraits(int[] traitIds) throws IOException;

	void visitTraitInstancesForTrial(int trialId, WithTraitOption withTraitOption,
			Predicate<TraitInstance> visitor)
	throws IOException;

	/**
	 * The list form of visitTraitInstancesForTrial.
	 */
	List<TraitInstance> getTraitInstances(int trialId, WithTraitOption withTraitOption) throws IOException;

	/**
	 * @return for each of the trait ids, the trials whose trait instances use it (an empty set
	 *         when none does)
	 */
	Map<Integer, Set<Trial>> getTrialsUsedByTraitId(Set<Integer> traitIds) throws IOException;

	// ////////////////////////////////////////////////////////////////////
	// Samples and media files

	/**
	 * Visits the trial's samples in the sample group, in the given order. A choice without a
	 * sample group visits none.
	 */
	void visitSamplesForTrial(SampleGroupChoice sampleGroupChoice, int trialId,
			SampleOrder sampleOrder, TrialItemVisitor<Sample> visitor)
	throws IOException;

	/**
	 * Creates an unscored sample on every plot for each of plotTraitInstances and on every
	 * specimen for each of subPlotTraitInstances, in one batch. After each plot,
	 * percentCompletedTrans gets the percentage of plots done and returns false to cancel.
	 *
	 * @return the number of samples created, or left with the failure ("User Cancelled" when
	 *         cancelled)
	 */
	Either<IOException, Integer> saveNewSamplesOnBatch(String TAG, Trial trial,
			Set<TraitInstance> plotTraitInstances, Set<TraitInstance> subPlotTraitInstances,
			Transformer<Integer, Boolean> percentCompletedTrans);

	/**
	 * Records the media file for the plot or specimen in the sample group; the path is stored as
	 * given.
	 */
	void addMediaFile(SampleGroupChoice sampleGroupChoice, Trial trial, Plot plot,
			Integer specimenNumber, File imageFile)
	throws IOException;

	void addMediaFileRecord(MediaFileRecord mediaFileRecord) throws IOException;

	/**
	 * Visits the media file records of the trial in the sample group.
	 *
	 * @param plotId only that plot's records, or null for the whole trial
	 */
	void visitMediaFileRecords(SampleGroupChoice sampleGroupChoice, int trialId, Integer plotId,
			Closure<MediaFileRecord> visitor)
	throws IOException;

	/**
	 * The plot's media files that exist, by specimen number. Missing or non-file paths are passed
	 * to missingFileConsumer with the reason instead.
	 */
	Map<Integer, List<File>> getMediaFilesBySpecimenNumber(SampleGroupChoice sampleGroupChoice,
			int trialId, Plot plot, Closure<Pair<WhyMissing, String>> missingFileConsumer)
	throws IOException;

	// ////////////////////////////////////////////////////////////////////
	// Tags

	List<Tag> getTags() throws IOException;

	/**
	 * Same as getTags.
	 */
	List<Tag> getAllTags() throws IOException;

	/**
	 * Creates the tag when its id is not positive, otherwise updates it.
	 */
	void addOrSaveTag(Tag tag) throws IOException;

	/**
	 * Deletes the tags, with their bundle memberships. Tags still used by a trial must not be
	 * passed (see getTrialsUsedByTagId).
	 */
	void deleteTags(int[] tagIds) throws IOException;

	/**
	 * Visits every use of a tag on the trial's plots and specimens, in all sample groups.
	 */
	void visitTagsForTrial(int trialId, Predicate<TagPlotUse> visitor) throws IOException;

	/**
	 * @return for each of the tag ids, the trials that use it (an empty set when none does)
	 */
	Map<Integer, Set<Trial>> getTrialsUsedByTagId(int[] tags) throws IOException;

	/**
	 * @return the ids of the tags the trial uses, each once, in the order first seen
	 */
	List<Integer> getTagsUsedByTrial(int trialId) throws IOException;

	// ////////////////////////////////////////////////////////////////////
	// Bundles. The list getters append an all-items bundle with the given name last, only when
	// the name is not blank. Adds run in a batch unless the method says otherwise; items already
	// in a bundle are not added again.

	List<TrialBundle> getTrialBundles(String allTrialsBundleNameOrNull) throws IOException;

	/**
	 * @return the bundle with this name, ignoring case, or null if there is none
	 */
	TrialBundle getTrialBundleByName(String bundleName) throws IOException;

	TrialBundle addTrialBundle(String bundleName, List<Trial> trials) throws IOException;

	/**
	 * @return the trials added
	 */
	List<Trial> addTrialsToBundle(List<Trial> trials, TrialBundle bundle) throws IOException;

	List<TagBundle> getTagBundles(String allTagsBundleNameOrNull) throws IOException;

	List<TagBundle> getTagBundlesContaining(Tag tag) throws IOException;

	TagBundle addTagBundle(String bundleName, List<Tag> tags) throws IOException;

	/**
	 * For a caller that is already inside a batch.
	 */
	TagBundle addTagBundleOutsideBatch(String bundleName, List<Tag> tags) throws IOException;

	/**
	 * @return the tags added
	 */
	List<Tag> addTagsToBundle(List<Tag> tags, TagBundle bundle) throws IOException;

	List<TraitBundle> getTraitBundles(String allTraitsBundleNameOrNull) throws IOException;

	List<TraitBundle> getTraitBundlesContaining(Trait trait) throws IOException;

	TraitBundle addTraitBundle(String bundleName, List<Trait> traits) throws IOException;

	/**
	 * For a caller that is already inside a batch.
	 */
	TraitBundle addTraitBundleWithoutBatch(String bundleName, List<Trait> traits) throws IOException;

	/**
	 * @return the traits added
	 */
	List<Trait> addTraitsToBundle(List<Trait> traits, TraitBundle bundle) throws IOException;

	// ////////////////////////////////////////////////////////////////////
	// Imports

	Either<ImportError, TagImportTransactions> importTagsFile(int sampleGroupId,
			ParsedHeadingInfo<Tag> phi, ProgressReporter progressReporter);

	Either<ImportError, TraitImportTransactions> importTraitsFile(ParsedHeadingInfo<Trait> phi,
			int sampleGroupId, ProgressReporter progressReporter);

	/**
	 * @return the number of specimens imported
	 */
	Either<ImportError, Integer> importSpecimensFile(int sampleGroupId, File file, Trial trial,
			ProgressReporter progressReporter);

	Either<ImportError, TrialImportPlotItemConsumer> importTrialOnBackGroundThread(
			Trial preExistingTrial,
			String trialName,
			String trialBundleName,
			int sampleGroupId,
			Date importMeasuredDateTime,
			Factory<Sample> sampleFactory,
			PlotIdentCollector plotIdentCollector,
			TraitNameStyle traitNameStyle,
			ParsedHeadingInfo<Plot> phi,
			CancelChecker cancelChecker,
			ProgressReporter progressReporter,
			PlotIdentCollector.BarcodeCheck barcodeCheck);

	// ////////////////////////////////////////////////////////////////////
	// Export

	<In, Out, T> Pair<List<Out>, Long> exportTrialDetails(
			int databaseVersionForExport,
			SampleGroupChoice sampleGroupChoice,
			TrialExportParams<T> trialExportParams,
			ExportOutputHelper<In, Out> exportOutputHelper,
			boolean exportTraitsOrderByNameAndInstance,
			UnscoredSampleEmitter unscoredSampleEmitter)
	throws IOException;

	<In, Out, T> Pair<List<Out>, Long> exportTrialDetails(
			int databaseVersionForExport,
			SampleGroupChoice sampleGroupChoice,
			TrialExportParams<T> trialExportParams,
			ExportOutputHelper<In, Out> exportOutputHelper,
			UnscoredSampleEmitter unscoredSampleEmitter,
			boolean exportTraitsOrderByNameAndInstance,
			Closure<List<Out>> onOutfileCreated,
			boolean isDevMode)
	throws IOException;

	// ////////////////////////////////////////////////////////////////////
	// Scoring

	/**
	 * Same as the next collectPlotsFor with ONLY_NON_CALC_TRAITS.
	 */
	PlotsAndTraitInstances collectPlotsFor(Trial trial, SampleGroupChoice sampleGroupChoice,
			WithPlotAttributesOption withPlotAttributes, ProgressUpdater progressUpdater)
	throws IOException;

	/**
	 * The trial's plots with their specimens, samples and media files, and its trait instances.
	 */
	PlotsAndTraitInstances collectPlotsFor(Trial trial, SampleGroupChoice sampleGroupChoice,
			WithPlotAttributesOption withPlotAttributes, WithTraitOption withTraitOption,
			ProgressUpdater progressUpdater)
	throws IOException;

	/**
	 * As collectPlotsFor, for several trials scored together.
	 *
	 * @throws IOException also when two plots share a (column, row) position
	 */
	PlotsAndTraitInstances collectPlotsForTrials(List<Trial> trials, SampleGroupChoice sampleGroupChoice,
			WithPlotAttributesOption withPlotAttributes, WithTraitOption withTraitOption,
			ProgressUpdater progressUpdater)
	throws IOException;

	/**
	 * @return the trial's saved plot visit list
	 */
	PlotVisitListInfo getPlotVisitListInfo(int trialId) throws IOException;

	void removePlotVisitListInfo(int trialId);

	void savePlotVisitListInfo(PlotVisitListInfo info) throws IOException;

	// ////////////////////////////////////////////////////////////////////
	// Demo data

	void populateWithDemoDataWithoutClearingDatabase(boolean generateTraitValues)
	throws DatabaseConstructionException;

	/**
	 * Clears every table, then builds the demo data.
	 */
	void populateWithDemoData(boolean generateTraitValues, ProgressUpdater progressUpdater)
	throws DatabaseConstructionException;
}
