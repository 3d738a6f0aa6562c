/*
 * Base implementation of a KDSmart database holding the logic that does not depend on storage:
 * media directory setup, trait and tag usage queries, CSV imports of tags, traits, specimens and
 * trials, trial export, gathering plots and samples for scoring, plot-visit-list files and demo
 * data. Subclasses supply the storage-specific steps it calls, such as visitPlotsForTrialInternal,
 * visitTraitInstancesForTrial, visitSamplesForTrial, visitMediaFileRecords, getItemConsumerHelper
 * and doBatch, plus the notify callbacks. Multi-step writes are wrapped in a BatchHandler and
 * passed to doBatch. Its call result is judged by checkSuccess, and the outcome comes back as an
 * Either of a thrown exception or the returned value. Gathering for scoring runs in a fixed order:
 * trait instances, then a scoring SampleManager built from them, then plots, then samples and
 * media files.
 */
package com.evlarix.kdsmart.db;

import com.evlarix.android.CancelChecker;
import com.evlarix.kdsmart.db.csvio.CsvImportDefinition;
import com.evlarix.kdsmart.db.csvio.CsvImportException;
import com.evlarix.kdsmart.db.csvio.FileImportDataProvider;
import com.evlarix.kdsmart.db.csvio.ImportAsHeading;
import com.evlarix.kdsmart.db.csvio.ImportAsResourceIdProvider;
import com.evlarix.kdsmart.db.csvio.ImportDataProviderFactory;
import com.evlarix.kdsmart.db.csvio.ImportError;
import com.evlarix.kdsmart.db.csvio.MissingHeadersException;
import com.evlarix.kdsmart.db.csvio.ParsedHeadingInfo;
import com.evlarix.kdsmart.db.csvio.PlotIdentCollector;
import com.evlarix.kdsmart.db.demo.DemoDataFactory;
import com.evlarix.kdsmart.db.demo.DemoEntityFactory;
import com.evlarix.kdsmart.db.entities.MediaFileRecord;
import com.evlarix.kdsmart.db.entities.PackageHelper;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotIdentOption;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.PlotPosition;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.SampleManager;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.TagBundle;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitBundle;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.TraitNameStyle;
import com.evlarix.kdsmart.db.entities.TraitValueTypeResourceProvider;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.kdsmart.db.entities.TrialBundle;
import com.evlarix.kdsmart.db.entities.TrialLayout;
import com.evlarix.kdsmart.db.ormlite.sqlentities.TagPlotUse;
import com.evlarix.kdsmart.db.util.CommentImportItemConsumer;
import com.evlarix.kdsmart.db.util.CreateItemException;
import com.evlarix.kdsmart.db.util.ExportOutputHelper;
import com.evlarix.kdsmart.db.util.GsonDumper;
import com.evlarix.kdsmart.db.util.GsonLoader;
import com.evlarix.kdsmart.db.util.ItemConsumerHelper;
import com.evlarix.kdsmart.db.util.NoopUnscoredSamplesEmitter;
import com.evlarix.kdsmart.db.util.ProgressReporter;
import com.evlarix.kdsmart.db.util.ProgressUpdater;
import com.evlarix.kdsmart.db.util.SampleOrder;
import com.evlarix.kdsmart.db.util.SpecimenImportItemConsumer;
import com.evlarix.kdsmart.db.util.TagImportTransactions;
import com.evlarix.kdsmart.db.util.TraitImportItemConsumer;
import com.evlarix.kdsmart.db.util.TraitImportTransactions;
import com.evlarix.kdsmart.db.util.TrialDetailsExporter;
import com.evlarix.kdsmart.db.util.TrialExportHelper;
import com.evlarix.kdsmart.db.util.TrialImportPlotItemConsumer;
import com.evlarix.kdsmart.db.util.UnscoredSampleEmitter;
import com.evlarix.kdsmart.db.util.Util;
import com.evlarix.kdsmart.db.util.WhyMissing;
import com.evlarix.kdsmart.entity.TraitInstanceStore;
import com.evlarix.kdsmart.kdxs.TrialInfo;
import com.evlarix.kdsmart.multitrialscoring.MultiTrialScoringFlavours;
import com.evlarix.kdsmart.scoring.PlotVisitListInfo;
import com.evlarix.kdsmart.util.DurationTimer;
import com.evlarix.kdsmart.util.StringUtil;
import com.evlarix.util.Either;
import com.evlarix.util.LogProvider;
import com.evlarix.util.ObjectUtil;
import com.evlarix.util.Pair;
import com.evlarix.util.XYPos;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections15.Bag;
import org.apache.commons.collections15.Closure;
import org.apache.commons.collections15.Factory;
import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.bag.HashBag;

/**
 * Holds the paths and providers that every operation shares. A successful constructor leaves both
 * media directories existing as directories before any other method runs.
 */
public abstract class AbstractKDSmartDatabase implements KDSmartDatabase {

    /**
     * Public and mutable, and read at call time by both collect methods. When it is false the
     * returned plots carry no samples or media files.
     */
    static public boolean ADD_SAMPLES_AND_MEDIA_FILES = true;

    private static final boolean DONT_DO_THIS = false;

    protected final String databaseName;
    /**
     * The parent directory of this file also holds the PlotVisitList-<trialId>.txt files written
     * by savePlotVisitListInfo and deleted by removeAllPlotVisitListInfos.
     */
    private final File databaseFile;
    private final File picturesMediaDir;
    private final File musicMediaDir;
    protected final LogProvider logProvider;
    protected final MessageIdProvider messageIdProvider;
    protected final KDSmartPreferencesProvider kdsPreferencesProvider;
    /**
     * Turns ImportAs values into the heading text shown in missing-heading and duplicate-heading
     * import errors.
     */
    protected final ImportAsResourceIdProvider iasResourceIdProvider;
    protected final TraitValueTypeResourceProvider traitValueTypeResourceProvider;

    /**
     * Only stored and returned through setVerboseMode and isVerboseMode at this level.
     */
    protected boolean verboseMode;

    public AbstractKDSmartDatabase(
            String dbName,
            File databaseFile,
            File picturesMediaDir, File musicMediaDir,
            LogProvider lp,
            MessageIdProvider mip,
            KDSmartPreferencesProvider kpp,
            ImportAsResourceIdProvider iasp,
            TraitValueTypeResourceProvider tvtrp) throws IOException {
        databaseName = dbName;
        this.databaseFile = databaseFile;
        this.picturesMediaDir = picturesMediaDir;
        this.musicMediaDir = musicMediaDir;
        logProvider = lp;
        messageIdProvider = mip;
        kdsPreferencesProvider = kpp;
        this.iasResourceIdProvider = iasp;
        this.traitValueTypeResourceProvider = tvtrp;

        // Each media directory is checked three ways. An existing directory is accepted as is, an
        // existing path that is not a directory is rejected, and an absent path is created with
        // mkdirs. A failed creation aborts construction with an IOException.
        if (!picturesMediaDir.isDirectory()) {
            if (picturesMediaDir.exists()) {
                throw new IOException("Not a directory: " + picturesMediaDir.getPath());
            }
            if (!picturesMediaDir.mkdirs()) {
                throw new IOException("Unable to establish " + picturesMediaDir.getPath());
            }
        }
        // Same three-way check as for the pictures directory, applied to the music directory.
        if (!musicMediaDir.isDirectory()) {
            if (musicMediaDir.exists()) {
                throw new IOException("Not a directory: " + musicMediaDir.getPath());
            }
            if (!musicMediaDir.mkdirs()) {
                throw new IOException("Unable to establish " + musicMediaDir.getPath());
            }
        }
    }

    @Override
    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * @return the databaseFile the database
     */
    @Override
    public File getDatabaseFile() {
        return databaseFile;
    }

    /**
     * @return the picturesMediaDir
     */
    @Override
    public File getPicturesMediaDir() {
        return picturesMediaDir;
    }

    /**
     * @return the musicMediaDir
     */
    @Override
    public File getMusicMediaDir() {
        return musicMediaDir;
    }

    /**
     * Does nothing at this level; a subclass that holds resources can override it.
     */
    @Override
    public void shutdown() {
    }

    /**
     * The notify methods are change hooks that subclasses implement. This class only chooses which
     * one to call, as notifyTraitAddedOrChanged and notifyTagAddedOrChanged show.
     */
    @Override
    abstract public void notifyTrialChanged(Trial trial);

    @Override
    abstract public void notifyTrialAdded(Trial trial);

    @Override
    abstract public void notifyTraitChanged(Trait trait);

    @Override
    abstract public void notifyTraitAdded(Trait trait);

    abstract protected void notifyTrialsRemoved(Set<Integer> checked);

    abstract protected void notifyTrialListChanged(int selectedTrialId);

    /**
     * The original trait id supports whether we are doing an add or a replace.
     *
     * @param origTraitId
     */
    protected void notifyTraitAddedOrChanged(Integer origTraitId, Trait trait) {
        // A null, zero or negative id means the trait was new and notifyTraitAdded fires. For
        // example, origTraitId 12 goes to notifyTraitChanged, while null or 0 goes to
        // notifyTraitAdded.
        if (origTraitId != null && origTraitId > 0) {
            notifyTraitChanged(trait);
        } else {
            notifyTraitAdded(trait);
        }
    }

    abstract protected void notifyTraitsRemoved(int[] ids);

    @Override
    abstract public void notifyTraitListChanged(int selectedTraitId);

    /**
     * The original tag id supports whether we are doing an add or a replace.
     *
     * @param origTagId  (if pre-existing this is positive)
     * @param c        the changed tag
     */
    protected void notifyTagAddedOrChanged(int origTagId, Tag c) {
        // Mirrors notifyTraitAddedOrChanged with a primitive id. An origTagId of 0 or below means
        // added, so 0 calls notifyTagAdded and 5 calls notifyTagChanged.
        if (origTagId <= 0) {
            notifyTagAdded(c);
        } else {
            notifyTagChanged(c);
        }
    }

    abstract protected void notifyTagChanged(Tag entity);

    abstract protected void notifyTagAdded(Tag entity);

    abstract protected void notifySampleAdded(Sample s);

    abstract protected void notifySampleChanged(Sample s);

    abstract protected void notifyTagsRemoved(int[] checked);

    @Override
    abstract public void notifyTagListChanged(int selectedTagId);

    abstract protected void notifyEntitiesAddedToTagBundle(TagBundle bundle, List<Tag> entities);

    abstract protected void notifyEntitiesRemovedFromTagBundle(TagBundle bundle, List<Tag> entities);

    abstract protected void notifyEntitiesAddedToTraitBundle(TraitBundle bundle, List<Trait> entities);

    abstract protected void notifyEntitiesRemovedFromTraitBundle(TraitBundle bundle, List<Trait> entities);

    abstract protected void notifyEntitiesAddedToTrialBundle(TrialBundle bundle, List<Trial> entities);

    abstract protected void notifyEntitiesRemovedFromTrialBundle(TrialBundle bundle, List<Trial> entities);

    abstract protected void notifyTagBundleAdded(TagBundle bundle);

    abstract protected void notifyTagBundleRemoved(TagBundle bundle);

    abstract protected void notifyTraitBundleAdded(TraitBundle bundle);

    abstract protected void notifyTraitBundleRemoved(TraitBundle bundle);

    abstract protected void notifyTrialBundleAdded(TrialBundle bundle);

    abstract protected void notifyTrialBundleRemoved(TrialBundle bundle);

    @Override
    public void setVerboseMode(boolean b) {
        verboseMode = b;
    }

    @Override
    public boolean isVerboseMode() {
        return verboseMode;
    }

    /**
     * Called by populateWithDemoData before demo records are built. A failure here propagates as
     * DatabaseConstructionException and no demo construction runs.
     */
    abstract protected void clearOutAllDatabaseTables() throws DatabaseConstructionException;

    /**
     * @return implementation-specific entity factory
     */
    abstract protected DemoEntityFactory createDemoEntityFactory();

    @Override
    public boolean isValidTrialId(Integer id) {
        // Only positive ids count as valid. Null, 0 and negative ids are rejected, so an entity
        // still carrying id 0 fails this test.
        return id != null && id.intValue() > 0;
    }

    @Override
    public boolean isValidTraitId(Integer id) {
        return id != null && id.intValue() > 0;
    }

    @Override
    final public void addMediaFile(
            SampleGroupChoice sampleGroupChoice,
            Trial trial,
            Plot plot,
            Integer specimenNumber,
            File imageFile
    ) throws IOException {
        // The sample group choice is turned into its numeric id by KDSmartDbUtil before the record
        // is built. The record holds the file's path string together with the trial id, plot id
        // and specimen number, and addMediaFileRecord persists it.
        int sampleGroupId = KDSmartDbUtil.checkSampleGroupId(sampleGroupChoice);
        MediaFileRecord mfr = new MediaFileRecord();
        mfr.trialId = trial.getTrialId();
        mfr.plotId = plot.getPlotId();
        mfr.setSampleGroupId(sampleGroupId);
        mfr.setSpecimenNumber(specimenNumber);
        mfr.setFilePath(imageFile.getPath());
        addMediaFileRecord(mfr);
    }

    @Override
    final public Map<Integer, List<File>> getMediaFilesBySpecimenNumber(
            SampleGroupChoice sampleGroupChoice,
            int trialId,
            Plot plot,
            final Closure<Pair<WhyMissing, String>> missingFileConsumer) throws IOException {
        // Results are grouped by specimen number, and each list keeps the files in the order their
        // records are visited.
        final Map<Integer, List<File>> result = new HashMap<Integer, List<File>>();

        Closure<MediaFileRecord> visitor = new Closure<MediaFileRecord>() {
            @Override
            public void execute(MediaFileRecord mfr) {
                // A record whose path no longer exists is reported as FILE_NOT_FOUND. One whose
                // path exists but is not a regular file, such as a directory, is reported as
                // NOT_A_FILE. In both cases the path goes to missingFileConsumer and nothing is
                // added to the map.
                File mediaFile = new File(mfr.filePath);
                if (mediaFile.exists()) {
                    if (mediaFile.isFile()) {
                        // The first file seen for a specimen number creates that number's list.
                        List<File> list = result.get(mfr.specimenNumber);
                        if (list == null) {
                            list = new ArrayList<File>();
                            result.put(mfr.specimenNumber, list);
                        }
                        list.add(mediaFile);
                    } else {
                        missingFileConsumer.execute(new Pair<>(WhyMissing.NOT_A_FILE, mfr.filePath));
                    }
                } else {
                    missingFileConsumer.execute(new Pair<>(WhyMissing.FILE_NOT_FOUND, mfr.filePath));
                }
            }
        };
        // Only records for this plot's id are requested. The visitor fills result as it runs, so
        // the map is complete once this call returns.
        visitMediaFileRecords(sampleGroupChoice, trialId, plot.getPlotId(), visitor);

        return result;
    }

    /**
     * Creates empty samples in bulk for a trial. Every plot gets one plot-level sample per plot
     * trait instance, and every specimen gets one sample per sub-plot trait instance. The whole
     * run happens inside doBatch. On success the right side holds the total reported by the
     * ItemConsumerHelper; otherwise the left side holds an IOException carrying either the
     * cancellation message or the wrapped exception.
     */
    @Override
    public Either<IOException, Integer> saveNewSamplesOnBatch(
            final String TAG,
            final Trial trial,
            final Set<TraitInstance> plotTraitInstances,
            final Set<TraitInstance> subPlotTraitInstances,
            final Transformer<Integer, Boolean> percentCompletedTrans) {

        // One helper serves both the batch and the final count, so getTotalItemsAdded covers every
        // sample created in this call.
        final ItemConsumerHelper itemHelper = getItemConsumerHelper();

        BatchHandler<ImportError> batch = new BatchHandler<ImportError>() {
            @Override
            public ImportError call() throws Exception {
                // Plots are gathered first, without tag samples or plot attributes, so the
                // creation loop knows the total it needs for percentage reporting.
                List<Plot> plots = new ArrayList<>();
                TrialItemVisitor<Plot> plotVisitor = new TrialItemVisitor<Plot>() {
                    @Override
                    public void setExpectedItemCount(int count) {
                    }

                    @Override
                    public boolean consumeItem(Plot p) throws IOException {
                        plots.add(p);
                        return true;
                    }

                };
                visitPlotsForTrial(trial.getTrialId(),
                        SampleGroupChoice.NO_TAGS_SAMPLE_GROUP,
                        WithPlotAttributesOption.WITHOUT_PLOT_ATTRIBUTES,
                        plotVisitor);

                Bag<TraitInstance> tiSampleCounts = new HashBag<>();
                int count = 0;
                // Plot-level samples use ORGANISM_NUMBER_IS_PLOT as their specimen number. Each
                // one also adds its trait instance to the tiSampleCounts bag.
                for (Plot plot : plots) {
                    for (TraitInstance ti : plotTraitInstances) {
                        SampleImpl sample = new SampleImpl();
                        sample.setTrialId(trial.getTrialId());
                        sample.setPlotId(plot.getPlotId());
                        sample.setSpecimenNumber(PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT);
                        sample.setTraitId(ti.getTraitId());
                        sample.setTraitInstanceNumber(ti.getInstanceNumber());
                        itemHelper.createNewItemInDatabase(Sample.class, sample);
                        tiSampleCounts.add(ti);
                    }

                    for (Specimen specimen : plot.getSpecimens()) {
                        // Only numbers that PlotOrSpecimen classifies as specimen numbers get
                        // sub-plot samples, so any plot entry in the specimen list is skipped.
                        if (PlotOrSpecimen.isSpecimenNumberForSpecimen(specimen.getSpecimenNumber())) {
                            for (TraitInstance ti : subPlotTraitInstances) {
                                SampleImpl sample = new SampleImpl();
                                sample.setTrialId(trial.getTrialId());
                                sample.setPlotId(plot.getPlotId());
                                sample.setSpecimenNumber(specimen.getSpecimenNumber());
                                sample.setTraitId(ti.getTraitId());
                                sample.setTraitInstanceNumber(ti.getInstanceNumber());
                                itemHelper.createNewItemInDatabase(Sample.class, sample);
                            }
                        }
                    }
                    // Progress is reported once per plot; with 3 plots the transformer receives
                    // 33, 66 and 100. This division only runs inside the loop, so plots.size() is
                    // at least 1 here.
                    ++count;
                    int percentCompleted = (100 * count) / plots.size();
                    boolean canContinue = percentCompletedTrans.transform(percentCompleted);
                    // A false answer from the transformer stops the loop and returns an
                    // ImportError carrying the percentage reached. checkSuccess treats any
                    // non-null result as failure.
                    if (!canContinue) {
                        return new ImportError(percentCompleted, "User Cancelled");
                    }
                }

                return null;
            }

            @Override
            public boolean checkSuccess(ImportError t) {
                return t == null;
            }
        };

        Either<Exception, ImportError> either = doBatch(batch);
        // A returned ImportError is checked before a thrown exception. Either one becomes an
        // IOException on the left side, so callers handle a single error type.
        if (either.isRight() && either.right() != null) {
            return Either.left(new IOException(either.right().message));
        }
        if (either.isLeft()) {
            return Either.left(new IOException(either.left()));
        }

        return Either.right(itemHelper.getTotalItemsAdded());
    }

    /**
     * The no-samples choice gets a manager that holds nothing and skips loading the trait map.
     * Every other choice gets a SampleManagerImpl that orders samples by trait, then by instance
     * number.
     */
    protected SampleManager createSimpleSampleManager(SampleGroupChoice sampleGroupChoice) throws IOException {

        if (SampleGroupChoice.NO_SAMPLES_SAMPLE_GROUP == sampleGroupChoice) {
            return new NoSamplesOrSpecimensSampleManager();
        }

        Map<Integer, Trait> traitMap = getTraitMap();
        return createSimpleSampleManager(sampleGroupChoice, traitMap);
    }

    private SampleManager createSimpleSampleManager(
            SampleGroupChoice sampleGroupChoice,
            final Map<Integer, Trait> traitMap) {
        // Samples sort first by their trait, looked up through traitMap, and ties sort by trait
        // instance number ascending. For example, two samples of the same trait with instance
        // numbers 2 and 1 come out as 1 then 2.
        Comparator<Sample> sampleComparator = new Comparator<Sample>() {
            @Override
            public int compare(Sample lhs, Sample rhs) {
                Trait lhsTrait = traitMap.get(lhs.getTraitId());
                Trait rhsTrait = traitMap.get(rhs.getTraitId());
                int diff = ObjectUtil.safeCompare(lhsTrait, rhsTrait);
                if (diff == 0) {
                    diff = Integer.compare(lhs.getTraitInstanceNumber(), rhs.getTraitInstanceNumber());
                }
                return diff;
            }
        };

        return new SampleManagerImpl(this, logProvider, sampleGroupChoice, sampleComparator);
    }

    /**
     * Manager for callers that want no samples. Sample queries return an empty list, an empty
     * iterator, null or a count of zero, and the plot itself is returned for the plot specimen
     * number. Every operation that would add or list specimens or samples throws
     * UnsupportedOperationException.
     */
    static class NoSamplesOrSpecimensSampleManager implements SampleManager {

        @Override
        public List<Sample> getAllSamples(Plot plot) {
            return Collections.emptyList();
        }

        @Override
        public void addSpecimen(Plot plot, Specimen specimen, boolean newSpecimen) {
            // This is not allowed
            throw new UnsupportedOperationException();
        }

        @Override
        public List<Specimen> getSpecimens(Plot plot) {
            // Not supporting these at the moment
            throw new UnsupportedOperationException();
        }

        @Override
        public PlotOrSpecimen getSpecimen(Plot plot, Integer specimenNumber) {
            // Only the plot's own specimen number resolves; any other number throws.
            if (PlotOrSpecimen.isSpecimenNumberForPlot(specimenNumber)) {
                return plot;
            }
            // Not supporting Specimens at the moment
            throw new UnsupportedOperationException();
        }

        @Override
        public void addSample(Plot plot, Sample sample) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Set<Integer> getSampleTraitIds(Plot plot, Integer specimenNumber, Predicate<Sample> shouldReturn) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<Sample> getSamplesBeingUsedForSpecimenNumber(
                Plot plot,
                Integer specimenNumber,
                Predicate<Sample> shouldReturn) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<Integer> getSpecimenNumbers(Plot plot, boolean includePlot) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getDeactivatedSpecimenCount(Plot plot) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getSpecimenCount(Plot plot, boolean includePlot) {
            return 0;
        }

        @Override
        public Iterator<Sample> getSampleIterator(Plot plot) {
            return Collections.emptyIterator();
        }

        @Override
        public void addMediaFile(Plot plot, int specimenNumber, File imageFile) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Sample findSample(Plot plot, Predicate<Sample> sampleVisitor) {
            // There is nothing to search, so no sample is ever found.
            return null;
        }
    }

    /**
     * Create a SampleManager for use in scoring.
     */
    protected SampleManager createScoringSampleManager(PlotsAndTraitInstances patis,
                                                       SampleGroupChoice sampleGroupChoice) {
        // The comparator comes from a TraitInstanceStore built from the trait instances already in
        // patis. Callers must therefore fill patis with trait instances before creating this
        // manager; both collectPlotsFor overloads do so.
        TraitInstanceStore tis = createTraitInstanceStore(patis, logProvider);
        Comparator<Sample> comp = tis.getScoringSortOrderComparator();
        return new SampleManagerImpl(this, logProvider, sampleGroupChoice, comp);
    }

    /**
     * Passes each trait instance of one trial to the predicate. Callers in this class pass a null
     * traitMap when traits are not wanted, and includeCalcTraits decides whether calculated traits
     * are visited.
     */
    protected abstract void visitTraitInstancesForTrial(int trialId,
                                                        Map<Integer, Trait> traitMap,
                                                        boolean includeCalcTraits,
                                                        Predicate<TraitInstance> traitInstanceVisitor)
            throws IOException;

    @Override
    public Map<Integer, Set<Trial>> getTrialsUsedByTraitId(Set<Integer> traitIds)
            throws IOException {

        // Every requested id is seeded with an empty set. Ids that no trial uses still appear with
        // an empty set, and trait instances for unrequested ids fall through the null check below.
        final Map<Integer, Set<Trial>> trialsByTraitId = new HashMap<>();
        for (Integer traitId : traitIds) {
            trialsByTraitId.put(traitId, new HashSet<Trial>());
        }

        // Each trial gets its own visitor so it can record the trial being scanned. The visitor
        // always returns true so the visit continues.
        for (final Trial trial : getTrials()) {
            Predicate<TraitInstance> visitor = new Predicate<TraitInstance>() {
                @Override
                public boolean evaluate(TraitInstance traitInstance) {
                    Integer tiTraitId = traitInstance.getTraitId();
                    Set<Trial> trials = trialsByTraitId.get(tiTraitId);
                    if (trials != null) {
                        trials.add(trial);
                    }
                    return true;
                }
            };

            visitTraitInstancesForTrial(
                    trial.getTrialId(),
                    WithTraitOption.ALL_WITHOUT_TRAITS,
                    visitor);
        }
        return trialsByTraitId;
    }

    @Override
    public Map<Integer, Set<Trial>> getTrialsUsedByTagId(int[] tags) throws IOException {
        // Same seeding as getTrialsUsedByTraitId, keyed by tag id; a repeated id in the input
        // array just maps to one set.
        final Map<Integer, Set<Trial>> trialsByTagId = new HashMap<>();
        for (int tagId : tags) {
            trialsByTagId.put(tagId, new HashSet<Trial>());
        }

        for (final Trial t : getTrials()) {
            Predicate<TagPlotUse> visitor = new Predicate<TagPlotUse>() {
                @Override
                public boolean evaluate(TagPlotUse tagPlotUse) {
                    Integer tagId = tagPlotUse.getTagId();
                    Set<Trial> trials = trialsByTagId.get(tagId);
                    if (trials != null) {
                        trials.add(t);
                    }
                    return true;
                }
            };

            visitTagsForTrial(
                    t.getTrialId(),
                    visitor
            );
        }
        return trialsByTagId;
    }

    @Override
    public List<Integer> getTagsUsedByTrial(int trialId) throws IOException {
        // Tag ids are kept in the order first seen. The contains check drops repeats, so a tag
        // used on ten plots appears once.
        final List<Integer> tagsUsed = new ArrayList<>();

        Predicate<TagPlotUse> visitor = new Predicate<TagPlotUse>() {
            @Override
            public boolean evaluate(TagPlotUse tagPlotUse) {
                Integer tagId = tagPlotUse.getTagId();
                if (!tagsUsed.contains(tagId)) {
                    tagsUsed.add(tagId);
                }
                return true;
            }

        };

        visitTagsForTrial(
                trialId,
                visitor);

        return tagsUsed;
    }

    /**
     * Create a TrialImportPlotItemConsumer for this schema.
     *
     * @return A new TrialImportPlotItemConsumer appropriate for this schema
     */
    protected TrialImportPlotItemConsumer createTrialImportPlotItemConsumer(
            Trial preExistingTrial,
            String trialName, String trialBundleName,
            LogProvider provider,
            Date importMeasuredDateTime,
            Factory<Sample> sampleFactory,
            PlotIdentCollector plotIdentCollector,
            TraitNameStyle traitNameStyle,
            Map<Integer, ImportAsHeading> traitImportAsHeadingByColumnIndex,
            PlotIdentCollector.BarcodeCheck barcodeCheck,
            CancelChecker cancelChecker) {

        // The elapsed-days flag given to the consumer depends only on this database's version
        // number, so the same file can import differently into databases of different versions.
        boolean elapsedDaysAsInteger = (getDatabaseVersion() >= 24);

        // All items the consumer creates go through the helper returned by getItemConsumerHelper.
        return new TrialImportPlotItemConsumer(
                preExistingTrial,
                trialName, trialBundleName, elapsedDaysAsInteger,
                provider,
                importMeasuredDateTime,
                sampleFactory,
                plotIdentCollector,
                traitNameStyle,
                traitImportAsHeadingByColumnIndex,
                cancelChecker, barcodeCheck,
                getItemConsumerHelper());
    }

    /**
     * Imports tags from an already-parsed CSV. It checks for the label and description headings,
     * reads every line into a CommentImportItemConsumer, and rejects the whole import if any
     * proposed tag clashes with an existing one. Otherwise it creates the new tags in one batch.
     * The ParsedHeadingInfo is closed on every exit path, including the early error returns.
     */
    @Override
    public Either<ImportError, TagImportTransactions> importTagsFile(
            int sampleGroupId,
            ParsedHeadingInfo<Tag> phi,
            ProgressReporter progressReporter) {

        ItemConsumerHelper itemConsumerHelper = getItemConsumerHelper();

        int nChanges = 0;
        TagImportTransactions tagImportTransactions = new TagImportTransactions();
        try {

            // Fails before any data line is read when the label or description column is absent,
            // or when any tag heading appears more than once.
            ImportError ierr = checkRequiredHeadings(
                    ImportAsHeading.For.IMPORT_TAGS,
                    iasResourceIdProvider,
                    phi,
                    ImportAsHeading.ImportAs.TAGS_LABEL,
                    ImportAsHeading.ImportAs.TAGS_DESCRIPTION);
            if (ierr != null) {
                return Either.left(ierr);
            }

            CommentImportItemConsumer commentItemConsumer = new CommentImportItemConsumer();
            ierr = phi.readRemainingLines(
                    commentItemConsumer,
                    progressReporter,
                    logProvider,
                    sampleGroupId,
                    kdsPreferencesProvider);

            if (ierr != null) {
                return Either.left(ierr);
            }

            // An empty map means there is nothing to add, and the result keeps an empty
            // tagsToBeAdded list.
            Map<Integer, Tag> possibleNewCommentByLineNumber = commentItemConsumer.getPossibleNewCommentByLineNumber();
            if (!possibleNewCommentByLineNumber.isEmpty()) {
                List<Tag> okToAddThese = new ArrayList<>();
                // Every candidate is validated before any write, so one clash prevents every tag
                // in the file from being added.
                ierr = checkNewCommentsAgainstExistingOnesInDatabase(itemConsumerHelper, possibleNewCommentByLineNumber, okToAddThese);
                if (ierr != null) {
                    return Either.left(ierr);
                }

                Either<ImportError, Integer> either = addNewCommentsToDatabase(itemConsumerHelper, okToAddThese);

                // tagsToBeAdded is filled before the batch outcome is checked. A failed batch
                // returns only the error, so callers receive the list only on success.
                tagImportTransactions.tagsToBeAdded.clear();
                tagImportTransactions.tagsToBeAdded.addAll(okToAddThese);

                if (either.isLeft()) {
                    return Either.left(either.left());
                }

                nChanges = either.right();
            }

        } finally {
            if (phi != null) {
                phi.close();
            }
        }

        return Either.right(tagImportTransactions);
    }

    /**
     * Returns null when every candidate label is new, filling okToAddThese in line order.
     * Otherwise it returns one ImportError listing each clashing line. A database read failure
     * stops the check at once with an error for that line.
     */
    private ImportError checkNewCommentsAgainstExistingOnesInDatabase(
            ItemConsumerHelper itemConsumerHelper,
            Map<Integer, Tag> possibleNewCommentByLineNumber,
            List<Tag> okToAddThese) {

        List<Pair<Integer, String>> errors = new ArrayList<>();

        List<Integer> lineNumbers = new ArrayList<>(possibleNewCommentByLineNumber.keySet());
        // Sorting keeps okToAddThese and the error report in file line order rather than map
        // order.
        Collections.sort(lineNumbers);

        for (Integer lineNumber : lineNumbers) {
            Tag newTag = possibleNewCommentByLineNumber.get(lineNumber);
            String newLabel = newTag.getLabel();

            try {
                List<Tag> existingTags = itemConsumerHelper.getAllComments(newLabel);
                if (existingTags.isEmpty()) {
                    // Nothing, so ok to add
                    okToAddThese.add(newTag);
                } else {
                    // The first existing tag whose isCompatibleWith gives non-null text supplies
                    // the message prefix; if none does, the generic prefix is used. Either way a
                    // label that already exists counts as an error, giving for example "Line#7:
                    // Tag already exists: 'Rain'".
                    String prefix = null;
                    for (Tag oldTag : existingTags) {
                        prefix = oldTag.isCompatibleWith(newTag);
                        if (prefix != null) {
                            break;
                        }
                    }
                    if (prefix == null) {
                        prefix = "Tag already exists";
                    }

                    errors.add(new Pair<>(lineNumber, prefix + ": '" + newLabel + "'"));
                }
            } catch (IOException e) {
                return new ImportError(lineNumber, "Database Error", e);
            }
        }
        if (!errors.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (Pair<Integer, String> pair : errors) {
                if (!first) {
                    sb.append("\n");
                }
                first = false;
                sb.append("Line#").append(pair.first)
                        .append(": ").append(pair.second);
            }
            return new ImportError(0, sb.toString());
        }
        return null;
    }

    private Either<ImportError, Integer> addNewCommentsToDatabase(
            final ItemConsumerHelper itemConsumerHelper,
            final List<Tag> newTags) {

        // A one-element array lets the anonymous batch handler increment the count, which a
        // captured local variable would not allow.
        final int[] nChanges = new int[1];

        BatchHandler<ImportError> callable = new BatchHandler<ImportError>() {
            @Override
            public ImportError call() throws Exception {

                // Creation stops at the first CreateItemException and the batch reports failure
                // through checkSuccess. The count then covers only the tags created before that
                // point.
                for (Tag comment : newTags) {
                    try {
                        itemConsumerHelper.createNewItemInDatabase(Tag.class, comment);
                        ++nChanges[0];
                    } catch (CreateItemException e) {
                        return new ImportError(0, "Database Problem", e);
                    }
                }
                return null;
            }

            @Override
            public boolean checkSuccess(ImportError ierr) {
                return ierr == null;
            }

        };
        Either<Exception, ImportError> either = doBatch(callable);
        ImportError ierr;
        if (either.isLeft()) {
            ierr = new ImportError(0, "Unexpected Exception", either.left());

        } else {
            ierr = either.right();
        }
        if (ierr != null) {
            return Either.left(ierr);
        }

        return Either.right(nChanges[0]);
    }

    @Override
    final public Either<ImportError, Integer> importSpecimensFile(
            int sampleGroupId,
            File file,
            Trial trial,
            ProgressReporter progressReporter) {

        ParsedHeadingInfo<Specimen> phi = null;

        try {
            try {
                phi = CsvImportDefinition.IMPORT_TRIAL_SPECIMENS.readUptoAndScanHeading(
                        new FileImportDataProvider(file),
                        logProvider,
                        iasResourceIdProvider);
            } catch (CsvImportException x) {
                return Either.left(new ImportError(0, "Problem Reading Header Line", x));
            } catch (MissingHeadersException x) {
                return Either.left(new ImportError(0, "Missing Headers", x));
            }

            SpecimenImportItemConsumer itemConsumer = new SpecimenImportItemConsumer(trial, this.getItemConsumerHelper());

            ImportError ierr = phi.readRemainingLines(
                    itemConsumer,
                    progressReporter,
                    logProvider,
                    sampleGroupId,
                    kdsPreferencesProvider);
            if (ierr != null) {
                return Either.left(ierr);
            }
            return Either.right(itemConsumer.getSpecimenCount());
        } finally {
            if (phi != null) {
                phi.close();
            }
        }
    }

    /**
     * Convenience overload with no output-file callback and with dev mode off. The emitter and the
     * ordering flag are received here in the opposite order from the full overload's parameters,
     * and are passed to it in its own order.
     */
    @Override
    final public <In, Out, T> Pair<List<Out>, Long> exportTrialDetails(
            int databaseVersionForExport,
            SampleGroupChoice sampleGroupChoice,
            TrialExportParams<T> trialExportParams,
            ExportOutputHelper<In, Out> exportOutputHelper,
            boolean exportTraitsOrderByNameAndInstance,
            UnscoredSampleEmitter unscoredSampleEmitter) throws IOException {
        return exportTrialDetails(databaseVersionForExport, sampleGroupChoice, trialExportParams, exportOutputHelper,
                unscoredSampleEmitter, exportTraitsOrderByNameAndInstance, null, false);
    }

    @Override
    final public <In, Out, T> Pair<List<Out>, Long> exportTrialDetails(
            int databaseVersionForExport,
            SampleGroupChoice sampleGroupChoice,
            TrialExportParams<T> trialExportParams,
            ExportOutputHelper<In, Out> exportOutputHelper,
            UnscoredSampleEmitter unscoredSampleEmitter,
            boolean exportTraitsOrderByNameAndInstance,
            Closure<List<Out>> onOutfileCreated,
            boolean isDevMode) throws IOException {

        // A null emitter is replaced by a no-op one, so the exporter never has to check for null.
        if (unscoredSampleEmitter == null) {
            unscoredSampleEmitter = new NoopUnscoredSamplesEmitter();
        }

        // The helper reports databaseVersionForExport, not this database's own version, so the
        // export is described by the version the caller asks for.
        TrialExportHelper exportHelper = getKdsmartExportHelperImplementation(databaseVersionForExport);

        // The output file name is built from the trial name and this device's identifier by
        // Util.getTimestampedOutputFileName.
        String filename = Util.getTimestampedOutputFileName(trialExportParams.trial.getTrialName(), getDeviceIdentifier());
        TrialDetailsExporter exporter;
        // Two exporter constructors are used. Without a destination folder URI the first one is
        // called with null in the position after the export helper. With a URI, the second one
        // takes it as its last argument.
        if (trialExportParams.destinationFolderUri == null) {
            exporter = new TrialDetailsExporter(sampleGroupChoice,
                    trialExportParams.trial.getTrialId(),
                    trialExportParams.hasSpecimens,
                    trialExportParams.trial.getTrialPlantingDate(),
                    filename,
                    trialExportParams.exportFor,
                    trialExportParams.emitDownloadedId,
                    trialExportParams.useISO8601dateFormatForCSV,
                    exportHelper,
                    null,
                    exportTraitsOrderByNameAndInstance,
                    traitValueTypeResourceProvider,
                    logProvider,
                    isDevMode);
        } else {
            exporter = new TrialDetailsExporter(sampleGroupChoice,
                    trialExportParams.trial.getTrialId(),
                    trialExportParams.hasSpecimens,
                    trialExportParams.trial.getTrialPlantingDate(),
                    filename,
                    trialExportParams.exportFor,
                    trialExportParams.emitDownloadedId,
                    trialExportParams.useISO8601dateFormatForCSV,
                    exportHelper,
                    exportTraitsOrderByNameAndInstance,
                    traitValueTypeResourceProvider,
                    logProvider,
                    isDevMode,
                    trialExportParams.destinationFolderUri);
        }

        Pair<List<Out>, Long> outputPair = exporter.exportTrialDetails(exportOutputHelper, unscoredSampleEmitter);

        // The optional callback receives the output list before this method returns it.
        if (onOutfileCreated != null) {
            onOutfileCreated.execute(outputPair.first);
        }

        return new Pair<>(outputPair.first, outputPair.second);
    }

    /**
     * Adapter through which the exporter reads from this database. Most methods forward directly,
     * while the database version, the creator name, and the sample group and attribute option used
     * for plots are fixed here.
     */
    private TrialExportHelper getKdsmartExportHelperImplementation(final int databaseVersionForExport) {

        return new TrialExportHelper() {

            @Override
            public int getKdsmartVersionCode() {
                return AbstractKDSmartDatabase.this.getKdsmartVersionCode();
            }

            @Override
            public int getDatabaseVersion() {
                return databaseVersionForExport;
            }

            @Override
            public String getPackageCreator() {
                return "KDSmart";
            }

            @Override
            public TrialInfo getTrialInfo(int trialId) throws IOException {
                return AbstractKDSmartDatabase.this.getTrialInfo(trialId);
            }

            @Override
            public Iterable<Trait> getTraits() throws IOException {
                return AbstractKDSmartDatabase.this.getTraits();
            }

            @Override
            public void visitSamplesForTrial(
                    SampleGroupChoice sampleGroupChoice, int trialId,
                    SampleOrder sampleOrder,
                    TrialItemVisitor<Sample> sampleTrialItemVisitor) throws IOException {
                AbstractKDSmartDatabase.this.visitSamplesForTrial(sampleGroupChoice, trialId, sampleOrder, sampleTrialItemVisitor);
            }

            @Override
            public Map<Integer, List<File>> getMediaFilesBySpecimenNumber(
                    SampleGroupChoice sampleGroupChoice,
                    int trialId,
                    Plot plot,
                    Closure<Pair<WhyMissing, String>> missingFileConsumer) throws IOException {
                return AbstractKDSmartDatabase.this.getMediaFilesBySpecimenNumber(sampleGroupChoice, trialId, plot, missingFileConsumer);
            }

            @Override
            public Either<? extends Throwable, Boolean> visitPlotsForTrial(int trialId, TrialItemVisitor<Plot> visitor) {
                // Plots for export always come from the KDSMART sample group with plot attributes,
                // whatever sample group the exporter was given.
                return AbstractKDSmartDatabase.this.visitPlotsForTrial(trialId, SampleGroupChoice.KDSMART_SAMPLE_GROUP,
                        WithPlotAttributesOption.WITH_PLOT_ATTRIBUTES, visitor);
            }

            @Override
            public Either<? extends Throwable, Boolean> visitPlotAttributeValuesForTrial(int trialId, TrialItemVisitor<PlotAttributeValue> visitor) {
                return AbstractKDSmartDatabase.this.visitPlotAttributeValuesForTrial(trialId, visitor);
            }

            @Override
            public void visitTraitInstancesForTrial(int trialId, boolean withTraits, Predicate<TraitInstance> traitInstanceVisitor) throws IOException {
                // The boolean is mapped to ALL_WITH_TRAITS or ALL_WITHOUT_TRAITS.
                AbstractKDSmartDatabase.this.visitTraitInstancesForTrial(trialId,
                        withTraits ? WithTraitOption.ALL_WITH_TRAITS : WithTraitOption.ALL_WITHOUT_TRAITS, traitInstanceVisitor);
            }

            @Override
            public void visitSpecimensForTrial(int trialId, Predicate<Specimen> visitor) throws IOException {
                AbstractKDSmartDatabase.this.visitSpecimensForTrial(trialId, visitor);
            }

            @Override
            public void visitComments(Closure<Tag> commentVisitor) throws
                    IOException {
                // Every tag in the database is visited, not only the tags the trial uses.
                List<Tag> tags = AbstractKDSmartDatabase.this.getTags();
                for (Tag c : tags) {
                    commentVisitor.execute(c);
                }
            }

            @Override
            public HashMap<String, List<Tag>> getAllTagBundles(List<Tag> tags) throws IOException {
                // Maps each bundle name to its tags. A tag in two bundles appears under both
                // names, and a tag in no bundle does not appear. Because the keys are names,
                // bundles that share a name end up in one list.
                HashMap<String, List<Tag>> listOfTagsByTagBundleName = new HashMap<>();

                for (Tag t : tags) {
                    List<TagBundle> tagBundles = AbstractKDSmartDatabase.this.getTagBundlesContaining(t);
                    for (TagBundle tagBundle : tagBundles) {
                        if (listOfTagsByTagBundleName.get(tagBundle.getBundleName()) == null) {
                            listOfTagsByTagBundleName.put(tagBundle.getBundleName(), new ArrayList<Tag>());
                        }
                        List<Tag> tagsInBundle = listOfTagsByTagBundleName.get(tagBundle.getBundleName());
                        tagsInBundle.add(t);

                    }
                }
                return listOfTagsByTagBundleName;
            }


            @Override
            public HashMap<String, List<Trait>> getAllTraitBundlesOfTraitsUsedInTrial(Set<Trait> traitsOfTrial) throws IOException {
                // Same grouping as getAllTagBundles, applied only to the traits passed in.
                HashMap<String, List<Trait>> listOfTraitsByTraitBundleName = new HashMap<>();

                for (Trait t : traitsOfTrial) {
                    List<TraitBundle> traitBundles = AbstractKDSmartDatabase.this.getTraitBundlesContaining(t);
                    for (TraitBundle traitBundle : traitBundles) {
                        if (listOfTraitsByTraitBundleName.get(traitBundle.getBundleName()) == null) {
                            listOfTraitsByTraitBundleName.put(traitBundle.getBundleName(), new ArrayList<Trait>());
                        }
                        List<Trait> traitsInBundle = listOfTraitsByTraitBundleName.get(traitBundle.getBundleName());
                        traitsInBundle.add(t);
                    }
                }
                return listOfTraitsByTraitBundleName;
            }
        };
    }

    /**
     * Single-trial collection restricted to non-calculated traits.
     */
    @Override
    final public PlotsAndTraitInstances collectPlotsFor(
            final Trial trial,
            SampleGroupChoice sampleGroupChoice,
            WithPlotAttributesOption withPlotAttributes,
            final ProgressUpdater progressUpdater) throws IOException {
        return collectPlotsFor(trial, sampleGroupChoice, withPlotAttributes, WithTraitOption.ONLY_NON_CALC_TRAITS, progressUpdater);
    }

    /**
     * Gathers plots, trait instances, samples and plot attribute values from several trials into
     * one PlotsAndTraitInstances so they can be scored together. It first refuses trials whose
     * plot positions overlap. It then collects the trait instances of all trials, so that one
     * scoring SampleManager covers them all, and finally processes each trial's plots in turn.
     */
    @Override
    final public PlotsAndTraitInstances collectPlotsForTrials(
            final List<Trial> trials,
            SampleGroupChoice sampleGroupChoice,
            WithPlotAttributesOption withPlotAttributes,
            WithTraitOption withTraitOption,
            final ProgressUpdater progressUpdater) throws IOException {

        // findFlavour compares the number of distinct positions with the total plot count. One
        // shared position anywhere makes the whole call fail with an IOException before anything
        // is gathered.
        MultiTrialScoringFlavours flavour = findFlavour(trials, sampleGroupChoice);

        switch (flavour) {
            case OVERLAPPING:
                throw new IOException("Overlapping plots cant be used for Multi Trial Scoring yet, Please check your trials");
            default:
                break;
        }

        progressUpdater.startProgressSection(messageIdProvider.getMessage(MessageIdProvider.MessageId.GATHERING_TRAITS));
        // The trait map is loaded once and shared with the trait-instance collection below.
        final PlotsAndTraitInstances patis = new PlotsAndTraitInstances(getTraitMap());

        Closure<TraitInstance> tiVisitor = new Closure<TraitInstance>() {
            @Override
            public void execute(TraitInstance ti) {
                patis.addTraitInstance(ti);
            }
        };

        collectTraitInstancesForTrials(trials, patis.traitMap, sampleGroupChoice, withTraitOption, tiVisitor);

        // Built only after every trial's trait instances are in patis, because the scoring
        // comparator is derived from them.
        SampleManager sampleManager = createScoringSampleManager(patis, sampleGroupChoice);
        // plotById collects plots from every trial processed so far and is never cleared between
        // trials. Sample and media lookups by plot id can therefore reach plots of earlier trials.
        final Map<Integer, Plot> plotById = new HashMap<>();


        for (Trial t : trials) {

            int trialId = t.getTrialId();
            progressUpdater.startProgressSection(messageIdProvider.getMessage(MessageIdProvider.MessageId.GATHERING_PLOTS));
            TrialItemVisitor<Plot> plotVisitor = new TrialItemVisitor<Plot>() {

                @Override
                public void setExpectedItemCount(int count) {
                    progressUpdater.setMax(count);
                }

                @Override
                public boolean consumeItem(Plot p) throws IOException {

                    // This visitor never reports progress and always returns true, so plot
                    // gathering here cannot be stopped through the progress updater.
                    plotById.put(p.getPlotId(), p);

                    patis.addPlot(p);
                    return true;
                }

            };

            Either<? extends Throwable, Boolean> either = visitPlotsForTrialInternal(trialId,
                    sampleGroupChoice, withPlotAttributes,
                    sampleManager, plotVisitor);

            // A left result is rethrown as an IOException, and any throwable that is not already
            // one is wrapped, so callers deal with a single checked type.
            if (!either.isRight()) {
                Throwable error = either.left();
                if (error instanceof IOException) {
                    throw (IOException) error;
                }
                throw new IOException(error);
            }

            // Samples and media for trial t are attached right after its plots are loaded, before
            // the next trial's plots exist in plotById.
            if (ADD_SAMPLES_AND_MEDIA_FILES) {
                addSamplesAndMediaFiles(t, sampleGroupChoice, plotById, patis, sampleManager, progressUpdater, logProvider, messageIdProvider);
            }

            // Load the PlotAttribute definitions and the values for the Plots

            List<PlotAttribute> plotAttributes = getAllPlotAttributesForTrial(trialId);
            // Attribute values are loaded only when the trial defines attributes. The trial id
            // filter is needed because plotById also holds the plots of earlier trials.
            if (!plotAttributes.isEmpty()) {
                Map<Integer, PlotAttribute> attributeById = new HashMap<>();
                for (PlotAttribute pa : plotAttributes) {
                    attributeById.put(pa.getPlotAttributeId(), pa);
                }
                for (Plot plot : plotById.values()) {
                    if (plot.getTrialId() != trialId) continue;
                    List<PlotAttributeValue> pavList = getPlotAttributeValues(trialId, plot.getPlotId());
                    addPlotAttributeNamesToValues(pavList, attributeById);
                    PackageHelper.setPlotAttributeValues(plot, pavList);
                }
            }
        }

        return patis;
    }

    /**
     * Passes the trait instances of each trial to the visitor, in list order. ALL_WITHOUT_TRAITS
     * passes a null trait map and every other option passes the given map; calculated traits are
     * included when the option says so.
     */
    private void collectTraitInstancesForTrials(
            List<Trial> trials,
            final Map<Integer, Trait> inputTraitMap,
            SampleGroupChoice sampleGroupChoice,
            WithTraitOption withTraitOption,
            final Closure<TraitInstance> visitor) throws IOException {
        Predicate<TraitInstance> traitInstanceVisitor = new Predicate<TraitInstance>() {
            @Override
            public boolean evaluate(TraitInstance ti) {
                visitor.execute(ti);
                return true;
            }
        };

        final Map<Integer, Trait> traitMap;
        if (WithTraitOption.ALL_WITHOUT_TRAITS == withTraitOption) {
            traitMap = null;
        } else {
            traitMap = inputTraitMap;
        }

        for (Trial t : trials) {
            int trialId = t.getTrialId();

            // get TraitInstances
            visitTraitInstancesForTrial(
                    trialId,
                    traitMap,
                    withTraitOption.includesCALC(),
                    traitInstanceVisitor);

        }
    }

    /**
     * Detects overlap by counting distinct (column, row) positions across all the trials. For
     * example, two trials of 4 plots each give a total of 8. If one position is shared the set
     * holds 7 and the result is OVERLAPPING, while 8 distinct positions give NON_OVERLAPPING.
     */
    private MultiTrialScoringFlavours findFlavour(List<Trial> trials,
                                                  SampleGroupChoice sampleGroupChoice) throws IOException {
        Set<XYPos> xyPosSet = new HashSet<>();

        int totalPlotCount = 0;

        Closure<PlotPosition> ppVisitor = new Closure<PlotPosition>() {
            @Override
            public void execute(PlotPosition pp) {
                XYPos xyPos = new XYPos(pp.getPlotColumn(), pp.getPlotRow());
                xyPosSet.add(xyPos);
            }
        };

        for (Trial t : trials) {
            int trialId = t.getTrialId();

            totalPlotCount += getPlotCount(t);
            visitPlotPositions(trialId, sampleGroupChoice, ppVisitor);
        }
        MultiTrialScoringFlavours flavour;
        if (xyPosSet.size() != totalPlotCount) {
            flavour = MultiTrialScoringFlavours.OVERLAPPING;
        } else {
            flavour = MultiTrialScoringFlavours.NON_OVERLAPPING;
        }
        return flavour;
    }


    /**
     * Gives each value a display name taken from its attribute. A value whose attribute id is not
     * in the map is named from the id instead, so id 7 becomes "PlotAttr#7".
     */
    protected void addPlotAttributeNamesToValues(
            List<PlotAttributeValue> plotAttributeValues,
            Map<Integer, PlotAttribute> attributeById) {
        for (PlotAttributeValue pav : plotAttributeValues) {
            PlotAttribute pa = attributeById.get(pav.getAttributeId());
            pav.plotAttributeName = pa == null
                    ? "PlotAttr#" + pav.getAttributeId()
                    : pa.getPlotAttributeName();
        }
    }

    /**
     * Storage-specific plot visit used by both collect methods. It receives the scoring
     * SampleManager along with the visitor, and reports failure on the left of the Either instead
     * of throwing.
     */
    abstract protected Either<? extends Throwable, Boolean> visitPlotsForTrialInternal(
            int trialId, SampleGroupChoice sampleGroupChoice,
            WithPlotAttributesOption withPlotAttributes,
            SampleManager sampleManager,
            TrialItemVisitor<Plot> plotVisitor);

    /**
     * Gathers one trial for scoring in stages that must stay in this order. Trait instances go
     * into patis first, then a scoring SampleManager is built from them, then plots are visited.
     * Samples and media files follow when ADD_SAMPLES_AND_MEDIA_FILES is set.
     */
    @Override
    final public PlotsAndTraitInstances collectPlotsFor(
            final Trial trial,
            SampleGroupChoice sampleGroupChoice,
            WithPlotAttributesOption withPlotAttributes,
            WithTraitOption withTraitOption,
            final ProgressUpdater progressUpdater) throws IOException {

        final PlotsAndTraitInstances patis = new PlotsAndTraitInstances(getTraitMap());

        int trialId = trial.getTrialId();
        Predicate<TraitInstance> traitInstanceVisitor = new Predicate<TraitInstance>() {
            @Override
            public boolean evaluate(TraitInstance ti) {
                patis.addTraitInstance(ti);
                return true;
            }
        };

        progressUpdater.startProgressSection(
                trial.getTrialName() + ": "
                        + messageIdProvider.getMessage(MessageIdProvider.MessageId.GATHERING_TRAITS));

        // get TraitInstances
        Map<Integer, Trait> traitMap = null;
        // Traits are attached only when the option asks for them; otherwise a null map is passed.
        if (withTraitOption.shouldReturnTraits()) {
            traitMap = patis.traitMap;
        }
        visitTraitInstancesForTrial(trialId, traitMap, withTraitOption.includesCALC(), traitInstanceVisitor);

        SampleManager sampleManager = createScoringSampleManager(patis, sampleGroupChoice);

        final Map<Integer, Plot> plotById = new HashMap<>();
        TrialItemVisitor<Plot> plotVisitor = new TrialItemVisitor<Plot>() {
            int count = 0;

            @Override
            public void setExpectedItemCount(int nPlots) {
                progressUpdater.setMax(nPlots);
            }

            @Override
            public boolean consumeItem(Plot p) throws IOException {
                patis.addPlot(p);
                plotById.put(p.getPlotId(), p);
                ++count;
                progressUpdater.setProgress(count);
                // Progress advances once per plot. Returning false asks the visit to stop as soon
                // as cancellation is requested.
                return !progressUpdater.isCancelRequested();
            }

        };

        progressUpdater.startProgressSection(
                messageIdProvider.getMessage(MessageIdProvider.MessageId.GATHERING_PLOTS));

        Either<? extends Throwable, Boolean> either = visitPlotsForTrialInternal(
                trialId,
                sampleGroupChoice,
                withPlotAttributes,
                sampleManager,
                plotVisitor);

        if (!either.isRight()) {
            Throwable error = either.left();
            if (error instanceof IOException) {
                throw (IOException) error;
            }
            throw new IOException(error);
        }

        if (ADD_SAMPLES_AND_MEDIA_FILES) {
            addSamplesAndMediaFiles(trial, sampleGroupChoice, plotById, patis, sampleManager, progressUpdater, logProvider, messageIdProvider);
        }
        return patis;
    }

    /**
     * Attaches one trial's samples and media files to the plots in plotById through the
     * SampleManager. Samples are visited unordered, with progress and cancellation support. A
     * sample or media record whose plot id is not in plotById is logged and skipped.
     */
    private void addSamplesAndMediaFiles(
            Trial trial, SampleGroupChoice sampleGroupChoice,
            final Map<Integer, Plot> plotById,
            PlotsAndTraitInstances patis,
            final SampleManager sampleManager,
            final ProgressUpdater progressUpdater, final LogProvider logProvider, MessageIdProvider messageIdProvider) throws IOException {

        TrialItemVisitor<Sample> sampleVisitor = new TrialItemVisitor<Sample>() {
            int count = 0;

            @Override
            public void setExpectedItemCount(int max) {
                progressUpdater.setMax(max);
            }

            @Override
            public boolean consumeItem(Sample sample) throws IOException {
                Plot plot = plotById.get(sample.getPlotId());
                if (plot == null) {
                    logProvider.w("Database", "missing Plot#" + sample.getPlotId());
                } else {
                    try {
                        // A sample the manager rejects with IllegalStateException or
                        // IllegalArgumentException turns into an IOException, which propagates out
                        // of the sample visit.
                        sampleManager.addSample(plot, sample);
                    } catch (IllegalStateException | IllegalArgumentException e) {
                        throw new IOException(e);
                    }
                }
                ++count;
                progressUpdater.setProgress(count);
                // Each sample advances progress, and a cancellation request stops the visit after
                // the current sample.
                return !progressUpdater.isCancelRequested();
            }
        };

        progressUpdater.startProgressSection(
                trial.getTrialName() + ": "
                        + messageIdProvider.getMessage(MessageIdProvider.MessageId.GATHERING_SAMPLES));
        visitSamplesForTrial(sampleGroupChoice,
                trial.getTrialId(), SampleOrder.ALL_UNORDERED, sampleVisitor);


        Closure<MediaFileRecord> mediaFileRecordVisitor = new Closure<MediaFileRecord>() {
            @Override
            public void execute(MediaFileRecord mediaFileRecord) {
                Plot plot = plotById.get(mediaFileRecord.plotId);
                if (plot == null) {
                    logProvider.w("Database", "missing Plot#" + mediaFileRecord.plotId);
                } else {
                    sampleManager.addMediaFile(plot, mediaFileRecord.specimenNumber, new File(mediaFileRecord.filePath));
                }
            }
        };
        // The plot id argument is null here, whereas getMediaFilesBySpecimenNumber passes one
        // plot's id. Each returned record is matched to its plot through plotById.
        visitMediaFileRecords(sampleGroupChoice, trial.getTrialId(),
                null,
                mediaFileRecordVisitor);
    }

    /**
     * Builds the store from the trait map and every trait instance gathered in patis. The
     * constructor fills warnings with (sort order, location) pairs for badly set sort orders;
     * these are logged but do not stop the store from being returned.
     */
    private TraitInstanceStore createTraitInstanceStore(PlotsAndTraitInstances patis, LogProvider logProvider) {

        List<Pair<Integer, String>> warnings = new ArrayList<>();
        TraitInstanceStore traitInstanceStore = new
                TraitInstanceStore(patis.traitMap,
                patis.traitInstanceById.values(), true, warnings);

        if (!warnings.isEmpty()) {
            logProvider.w(this.getDatabaseName(),
                    "Encountered " + warnings.size() + " incorrectly set TraitInstance sortOrders:");
            for (Pair<Integer, String> pair : warnings) {
                logProvider.w(this.getDatabaseName(), "Sort Order=" + pair.first + " set in " + pair.second);
            }
        }

        return traitInstanceStore;
    }

    /**
     * Validates a parsed heading line in two steps: each required heading must be present, and no
     * heading type defined for forWhat may appear more than once. It returns null when both pass.
     * A missing heading is reported in preference to duplicates, and both errors carry the heading
     * line number.
     */
    public static ImportError checkRequiredHeadings(
            ImportAsHeading.For forWhat,
            ImportAsResourceIdProvider pro,
            ParsedHeadingInfo<?> phi,
            ImportAsHeading.ImportAs... requiredHeadings) {

        // A null required list skips the presence check, but duplicates are still checked.
        if (requiredHeadings != null) {
            List<String> missing = new ArrayList<>();
            for (ImportAsHeading.ImportAs required : requiredHeadings) {
                List<ImportAsHeading> importAsHeadings = phi.getImportAsHeadings(required);
                if (importAsHeadings.isEmpty()) {
                    String heading = required.getString(pro);
                    missing.add(heading);
                }
            }

            if (!missing.isEmpty()) {
                // One missing heading gives "Missing required heading: X"; two give "Missing
                // required headings: X,Y", joined with a comma.
                if (missing.size() == 1) {
                    return new ImportError(phi.getHeadingLineNumber(), "Missing required heading: " + missing.get(0));

                }
                return new ImportError(phi.getHeadingLineNumber(), "Missing required headings: " + StringUtil.join(",", missing));
            }
        }

        // Make sure that there are no duplicates
        List<String> duplicates = new ArrayList<>();
        // Duplicates are checked across every heading type collected for forWhat, not only the
        // required ones.
        List<ImportAsHeading.ImportAs> importAsList = ImportAsHeading.ImportAs.collect(forWhat);
        for (ImportAsHeading.ImportAs ias : importAsList) {
            List<ImportAsHeading> list = phi.getImportAsHeadings(ias);
            if (list.size() > 1) {
                duplicates.add(ias.getString(pro));
            }
        }
        if (!duplicates.isEmpty()) {
            return new ImportError(phi.getHeadingLineNumber(), "Duplicate headings: " + StringUtil.join(",", duplicates));
        }

        return null;
    }

    @Override
    final public Either<ImportError, TraitImportTransactions> importTraitsFile(
            ParsedHeadingInfo<Trait> phi,
            int sampleGroupId,
            ProgressReporter progressReporter) {

        ItemConsumerHelper itemConsumerHelper = this.getItemConsumerHelper();
        TraitImportTransactions traitTransactions = null;

        ImportError error = checkRequiredHeadings(
                ImportAsHeading.For.IMPORT_TRAITS,
                iasResourceIdProvider,
                phi,
                ImportAsHeading.ImportAs.TRAITS_TRAIT_NAME);
        if (error != null) {
            return Either.left(error);
        }

        TraitImportItemConsumer traitImportItemConsumer = new TraitImportItemConsumer(this.getDatabaseName(), itemConsumerHelper);
        ImportError importError = phi.readRemainingLines(
                traitImportItemConsumer,
                progressReporter,
                logProvider,
                sampleGroupId,
                kdsPreferencesProvider);

        if (importError != null) {
            return Either.left(importError);
        }
        // Now the lines have been read we should have access
        // to the TraitImportTransactions
        traitTransactions = traitImportItemConsumer.getTraitTransactions();

        // All additions are written before any update.
        if (!traitTransactions.traitsToBeAdded.isEmpty()) {
            for (Trait trait : traitTransactions.traitsToBeAdded) {
                try {
                    itemConsumerHelper.createNewItemInDatabase(Trait.class, trait);
                } catch (CreateItemException e) {
                    return Either.left(new ImportError(0, "Database Problem", e));
                }
            }
        }

        if (!traitTransactions.traitsToBeUpdated.isEmpty()) {
            for (Trait trait : traitTransactions.traitsToBeUpdated) {
                try {
                    itemConsumerHelper.updateItemInDatabase(Trait.class, trait);
                } catch (IOException e) {
                    return Either.left(new ImportError(0, "Database Problem", e));
                }
            }
        }

        // We're returning the traitTransactions to the caller to allow them
        // access to the new Trait objects that were created.
        return Either.right(traitTransactions);
    }

    /**
     * Imports plot rows for one or more trials. Trait columns are mapped by column index, and all
     * remaining lines are read inside doBatch through a TrialImportPlotItemConsumer. Each
     * resulting trial then gets its plot identification set and is saved. Created items are
     * announced only after every trial is saved, because that step needs the plot identification
     * option.
     */
    @Override
    public Either<ImportError, TrialImportPlotItemConsumer> importTrialOnBackGroundThread(
            final Trial preExistingTrial,
            final String trialName,
            final String trialBundleName,
            final int sampleGroupId,
            final Date importMeasuredDateTime,
            final Factory<Sample> sampleFactory,
            final PlotIdentCollector plotIdentCollector,
            final TraitNameStyle traitNameStyle,
            final ParsedHeadingInfo<Plot> phi,
            final CancelChecker cancelChecker,
            final ProgressReporter progressReporter,
            final PlotIdentCollector.BarcodeCheck barcodeCheck) {

        // Plot-trait and specimen-trait columns share one map keyed by heading column index, so
        // the consumer can find a column's trait heading directly.
        final Map<Integer, ImportAsHeading> traitImportAsHeadingByColumnIndex = new HashMap<>();
        for (ImportAsHeading iashdg : phi.getImportAsHeadings(
                ImportAsHeading.ImportAs.TRAIT_FOR_PLOT,
                ImportAsHeading.ImportAs.TRAIT_FOR_SPECIMEN)) {
            traitImportAsHeadingByColumnIndex.put(iashdg.headingColumnIndex, iashdg);
        }

        final TrialImportPlotItemConsumer trialImportPlotItemConsumer =
                createTrialImportPlotItemConsumer(preExistingTrial,
                        trialName, trialBundleName,
                        logProvider,
                        importMeasuredDateTime,
                        sampleFactory,
                        plotIdentCollector,
                        traitNameStyle,
                        traitImportAsHeadingByColumnIndex,
                        barcodeCheck, cancelChecker);
        BatchHandler<ImportError> callable = new BatchHandler<ImportError>() {
            @Override
            public ImportError call() throws Exception {
                return phi.readRemainingLines(
                        trialImportPlotItemConsumer,
                        progressReporter,
                        logProvider,
                        sampleGroupId,
                        kdsPreferencesProvider);
            }

            @Override
            public boolean checkSuccess(ImportError ierr) {
                return ierr == null;
            }
        };

        Either<Exception, ImportError> either = doBatch(callable);
        ImportError ierr;
        if (either.isLeft()) {
            ierr = new ImportError(0, "Unexpected Exception", either.left());
        } else {
            ierr = either.right();
        }
        if (ierr != null) {
            return Either.left(ierr);
        }

        final ImportTrialResult importTrialResult = trialImportPlotItemConsumer.getImportTrialResult();
        // A file with headings but no data lines yields no trial. The error is placed at the CSV's
        // total line count.
        if (importTrialResult.trialByTrialName.isEmpty()) {
            return Either.left(new ImportError(phi.getTotalCsvLineCount(), "No data lines found"));
        }

        for (Trial t : importTrialResult.trialByTrialName.values()) {
            // Save changes to the trial identification
            List<ImportAsHeading> plotBlockImportAsHeading = phi.getImportAsHeadings(ImportAsHeading.ImportAs.PLOT_BLOCK);
            // The summary is requested for this trial's name and is told whether any PLOT_BLOCK
            // heading exists. A trial with neither X/Y values nor plot ids ends the whole import
            // with an error.
            PlotIdentSummary summary = plotIdentCollector.getPlotIdentSummary(plotBlockImportAsHeading.size() > 0, t.getTrialName());
            PlotIdentOption plotIdentOption = PlotIdentOption.create(summary);
            if (PlotIdentOption.NO_X_Y_OR_PLOT_ID == plotIdentOption) {
                return Either.left(new ImportError(0, "No Plot Identification Available (check X,Y values)"));
            }
            t.setPlotIdentSummary(summary);
            t.setPlotIdentOption(plotIdentOption);
            // Without X and Y, the layout's origin becomes the smallest plot id and its run length
            // the integer square root of the range size. For example, a range size of 50 gives
            // (int) 7.07 = 7, while a result of 0 leaves the run length unchanged.
            if (!summary.hasXandY()) {
                // Set the TrialLayout.originPlotId and runLength if possible
                if (!summary.plotIdentRange.isEmpty()) {
                    TrialLayout tl = t.getTrialLayout();
                    tl.setOriginPlotOrBlockId(summary.plotIdentRange.getMinimum());

                    int runLength = (int) Math.sqrt(summary.plotIdentRange.getRangeSize());
                    if (runLength > 0) {
                        tl.setRunLength(runLength);
                    }
                }
            }
            try {
                // Each trial is saved with its new identification before the next one is examined.
                // A save failure ends the import with an ImportError.
                saveTrial(t, null, false);
            } catch (IOException e) {
                return Either.left(new ImportError(0, "Unable to update Trial", e));
            }
            logProvider.i(this.getDatabaseName(), "Created "
                    + importTrialResult.plotCount + " Plots, "
                    + importTrialResult.plotSampleCount + " Plot Samples, "
                    + importTrialResult.specimenSampleCount + " Specimen Samples");
        }

        // Now that the trial has had the plotIdentOption set, notify
        trialImportPlotItemConsumer.notifyCreatedTTT();

        // The consumer is returned so the caller can read what it created.
        return Either.right(trialImportPlotItemConsumer);
    }

    /**
     * Matches only names made of "PlotVisitList-", one or more digits and ".txt". For example,
     * "PlotVisitList-12.txt" matches, but "PlotVisitList-.txt" and "PlotVisitList-12.txt.bak" do
     * not. Pattern.quote keeps the prefix literal.
     */
    public final static FileFilter PLOT_VISIT_LIST_FILE_FILTER = new FileFilter() {

        Pattern pattern = Pattern.compile("^" + Pattern.quote("PlotVisitList-") + "\\d+\\.txt$");

        @Override
        public boolean accept(File file) {
            return pattern.matcher(file.getName()).matches();
        }
    };

    /**
     * Each trial's plot visit list sits beside the database file, so trial 12 maps to
     * PlotVisitList-12.txt.
     */
    private File getPlotVisitListFile(int trialId) {
        return new File(
                getDatabaseFile().getParentFile(),
                "PlotVisitList-" + trialId + ".txt");
    }

    protected void removeAllPlotVisitListInfos() {
        // listFiles returns null when the directory cannot be listed, which leaves nothing to
        // delete. The result of each individual delete is not checked.
        File[] pvlFiles = getDatabaseFile().getParentFile().listFiles(PLOT_VISIT_LIST_FILE_FILTER);
        if (pvlFiles != null) {
            for (File file : pvlFiles) {
                logProvider.d("AbstractKDSdb", "deleting " + file.getPath());
                file.delete();
            }
        }
    }

    @Override
    public PlotVisitListInfo getPlotVisitListInfo(int trialId) throws IOException {
        // The trial's file is read back with Gson into a PlotVisitListInfo.
        File file = getPlotVisitListFile(trialId);
        GsonLoader loader = new GsonLoader();
        return loader.loadEntityFromFile(file, PlotVisitListInfo.class, logProvider);
    }

    @Override
    public void removePlotVisitListInfo(int trialId) {
        // An absent file counts as already removed; only a failed delete of an existing file is
        // logged.
        File file = getPlotVisitListFile(trialId);
        if (file.exists()) {
            if (!file.delete()) {
                logProvider.w("Database", "Unable to remove file " + file.getPath());
            }
        }
    }

    @Override
    public void savePlotVisitListInfo(PlotVisitListInfo info) throws IOException {
        // A null info is ignored. Otherwise the info is written with Gson to the file named by its
        // trialId.
        if (info != null) {
            GsonDumper dumper = new GsonDumper();
            dumper.dumpToFile(getPlotVisitListFile(info.trialId), info);
        }
    }

    @Override
    public void populateWithDemoDataWithoutClearingDatabase(boolean generateTraitValues) throws DatabaseConstructionException {
        // Progress updater that ignores every progress call and never reports cancellation, for
        // callers with nothing to display.
        ProgressUpdater progressUpdater = new ProgressUpdater() {

            @Override
            public boolean isCancelRequested() {
                return false;
            }

            @Override
            public void startProgressSection(String name) {
            }

            @Override
            public void setProgress(int count) {
            }

            @Override
            public void setMax(int count) {
            }
        };

        // Demo data is added on top of whatever the database already holds.
        populateInternal(generateTraitValues, progressUpdater, false);
    }

    @Override
    public void populateWithDemoData(
            boolean generateTraitValues, ProgressUpdater progressUpdater)
            throws DatabaseConstructionException {
        populateInternal(generateTraitValues, progressUpdater, true);
    }

    /**
     * Builds the demo data inside one doBatch call, timing each stage. Clearing runs before the
     * try block, so a failure there propagates directly and the timer is never reported. An
     * exception thrown from the batch, or an IOException it returns, is logged and rethrown as
     * DatabaseConstructionException from the finally block.
     */
    private void populateInternal(
            final boolean generateTraitValues,
            final ProgressUpdater progressUpdater,
            boolean clearDataFirst) throws DatabaseConstructionException {

        Exception error = null;

        if (clearDataFirst) {
            progressUpdater.startProgressSection(
                    messageIdProvider.getMessage(MessageIdProvider.MessageId.CLEARING_TABLES));
            clearOutAllDatabaseTables();
        }

        final DurationTimer timer = new DurationTimer();
        try {
            progressUpdater.startProgressSection(
                    messageIdProvider.getMessage(MessageIdProvider.MessageId.CONSTRUCTING_TRIALS));
            BatchHandler<IOException> callable = new BatchHandler<IOException>() {
                @Override
                public IOException call() throws Exception {

                    return doTimedRecordConstruction(timer, logProvider, generateTraitValues, progressUpdater);
                }

                @Override
                public boolean checkSuccess(IOException e) {
                    return e == null;
                }
            };
            Either<Exception, IOException> either = doBatch(callable);
            if (either.isLeft()) {
                error = either.left();
            } else {
                error = either.right();
            }
        } finally {
            if (error != null) {
                timer.report(getDatabaseName() + " [" + error.getMessage() + "]", logProvider);
                logProvider.e(databaseName, "populateWithDemoData", error);
                throw new DatabaseConstructionException(error);
            } else {
                timer.report(getDatabaseName() + " [Ok]", logProvider);
            }
        }
    }

    protected abstract ImportDataProviderFactory getImportDataProviderFactory();

    /**
     * Creates demo tags, then traits, then trials, recording the time taken by each stage. An
     * IOException is returned rather than thrown, so the batch handler's checkSuccess can see it.
     */
    private IOException doTimedRecordConstruction(
            DurationTimer timer,
            LogProvider provider,
            boolean generateTraitValues,
            ProgressUpdater progressUpdater) {

        try {
            DemoEntityFactory entityFactory = createDemoEntityFactory();

            // DemoDataFactory obtains sample managers through this transformer, always for the
            // KDSMART sample group and with the trait map the factory supplies.
            Transformer<Map<Integer, Trait>, SampleManager> smFactory = new Transformer<Map<Integer, Trait>, SampleManager>() {
                @Override
                public SampleManager transform(Map<Integer, Trait> traitMap) {
                    return createSimpleSampleManager(SampleGroupChoice.KDSMART_SAMPLE_GROUP, traitMap);
                }
            };

            DemoDataFactory ddf = new DemoDataFactory(entityFactory, getImportDataProviderFactory(), generateTraitValues, smFactory);

            timer.resetStart();
            ddf.addTags();
            timer.record("Create Comments");

            ddf.addTraits(provider);
            timer.record("Create Traits");

            DemoDataFactory.DemoDataTrialConsumer trialConsumer = new MyDemoDataTrialConsumer(entityFactory, progressUpdater);

            ddf.addTrials(trialConsumer, provider);
            timer.record("Create Trials");
        } catch (IOException e) {
            return e;
        }

        return null;
    }

    /**
     * Receives each generated demo trial and stores its trial attributes, plot attributes, plot
     * attribute values and trait instances through the entity factory. The Random is seeded with
     * 0, so for the same input order the descriptions picked for trait instances follow the same
     * sequence on every run.
     */
    class MyDemoDataTrialConsumer implements DemoDataFactory.DemoDataTrialConsumer {
        private final ProgressUpdater progressUpdater;
        private final DemoEntityFactory entityFactory;
        private final Random random = new Random(0L);

        MyDemoDataTrialConsumer(DemoEntityFactory entityFactory, ProgressUpdater progressUpdater) {
            this.entityFactory = entityFactory;
            this.progressUpdater = progressUpdater;
        }

        @Override
        public void consumeTrialDetails(Trial trial, List<TrialAttribute> trialAttributes,
                                        LogProvider logProvider,
                                        List<PlotAttribute> plotAttributes,
                                        Map<Trait, Set<Integer>> traitInstanceNumbers,
                                        Set<Plot> plots, Map<TraitLevel, String[]> descriptionsByLevel)
                throws IOException {

            progressUpdater.startProgressSection(trial.getTrialName());

            int trialId = trial.getTrialId();
            // Each trial attribute is bound to the trial id before it is stored.
            for (TrialAttribute ta : trialAttributes) {
                ta.setTrialId(trialId);
                entityFactory.addTrialAttribute(ta);
            }

            // Demo plot attributes arrive with temporary ids. Each one is remembered by that id
            // and has its id reset to 0 before storing. The values below are then pointed at
            // whatever id the attribute holds after addPlotAttribute.
            Map<Integer, PlotAttribute> plotAttributeByTmpId = new HashMap<Integer, PlotAttribute>();
            if (plotAttributes != null) {
                for (PlotAttribute pa : plotAttributes) {
                    pa.setTrialId(trialId);
                    Integer tmpId = pa.getPlotAttributeId();
                    plotAttributeByTmpId.put(tmpId, pa);
                    pa.setPlotAttributeId(0);
                    entityFactory.addPlotAttribute(pa);
                }
            }

            for (Plot plot : plots) {
                List<PlotAttributeValue> pavList = plot.getPlotAttributeValues();

                if (null != pavList) {
                    for (PlotAttributeValue pav : pavList) {
                        Integer tmpId = pav.getAttributeId();
                        PlotAttribute pa = plotAttributeByTmpId.get(tmpId);
                        // A value whose temporary attribute id matches no attribute is skipped.
                        if (pa == null) {
                            continue;
                        }
                        pav.setAttributeId(pa.getPlotAttributeId());
                        entityFactory.addPlotAttributeValue(pav);
                    }
                }
            }

            List<Trait> traits = new ArrayList<Trait>(traitInstanceNumbers.keySet());
            // Traits are ordered by trait level and then by their own ordering, so scoring sort
            // orders are grouped by level.
            Collections.sort(traits, new Comparator<Trait>() {
                @Override
                public int compare(Trait lhs, Trait rhs) {
                    int diff = lhs.getTraitLevel().compareTo(rhs.getTraitLevel());
                    if (diff == 0) {
                        diff = lhs.compareTo(rhs);
                    }
                    return diff;
                }
            });

            // Starting at -1 and incrementing before use gives the first trait order 0, the second
            // 1 and so on. All instances of one trait share the same order.
            int scoringSortOrder = -1;
            for (Trait trait : traits) {
                ++scoringSortOrder;
                for (Integer instanceNumber : traitInstanceNumbers.get(trait)) {
                    TraitInstance traitInstance = new TraitInstance();
                    traitInstance.setTrialId(trialId);
                    traitInstance.setUsedForScoring(true);
                    traitInstance.setScoringSortOrder(scoringSortOrder);
                    traitInstance.setInstanceNumber(instanceNumber);
                    traitInstance.setTraitId(trait.getTraitId());

                    // About half the instances get a description, picked at random from those
                    // listed for the trait's level. A level with no descriptions, or an empty
                    // list, gives none.
                    if (random.nextBoolean()) {
                        String[] descriptions = descriptionsByLevel.get(trait.getTraitLevel());
                        if (descriptions != null && descriptions.length > 0) {
                            int index = random.nextInt(descriptions.length);
                            traitInstance.setDescription(descriptions[index]);
                        }
                    }

                    entityFactory.addTraitInstance(traitInstance);
                }
            }

            // Per-trait instance counts are logged only when the system property is set.
            if (AbstractKDSmartDatabase.SHOW_DEMO_SUMMARY) {
                String msgPrefix = "Created: Trial# " + trialId + ": ";
                for (Trait trait : traitInstanceNumbers.keySet()) {
                    logProvider.d(AbstractKDSmartDatabase.this.databaseName, msgPrefix +
                            " Trait: " + trait.getTraitName() + " has " + traitInstanceNumbers.get(trait).size() + " instances");
                }
            }
        }

    }

    /**
     * Boolean.getBoolean is true only when the system property SHOW_DEMO_SUMMARY equals "true",
     * ignoring case. It is read once, when the class is initialised.
     */
    private static boolean SHOW_DEMO_SUMMARY = Boolean.getBoolean("SHOW_DEMO_SUMMARY");

}
