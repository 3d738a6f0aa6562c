/*
 * Tests the ORMLite-backed KDSmartDatabase against a new SQLite file in a JUnit temporary folder.
 * Before each test, open() creates that database through Kds2xServerMain.openDatabase, and after
 * each test close() shuts it down. The helper methods save trials, traits, trait instances, tags
 * and plots with specimens, and later helpers read the ids those saves filled in. Each test then
 * reads the data back through getters, visitor walks and usage queries. The tests also cover batch
 * sample creation with progress and cancel, media file lookup, doBatch rollback, and a visit that
 * stops early.
 */
package com.evlarix.kdsmart.db.ormlite;

import static java.util.Arrays.asList;
import static java.util.Collections.singleton;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evlarix.kdsmart.db.BatchHandler;
import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.KDSmartDatabase.WithPlotAttributesOption;
import com.evlarix.kdsmart.db.SampleGroupChoice;
import com.evlarix.kdsmart.db.TrialItemVisitor;
import com.evlarix.kdsmart.db.entities.MediaFileRecord;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.kdsmart.db.util.ProgressUpdater;
import com.evlarix.kdsmart.db.util.SampleOrder;
import com.evlarix.kdsmart.db.util.WhyMissing;
import com.evlarix.kdsmart.kdxs.Kds2xServerMain;
import com.evlarix.kdsmart.kdxs.TrialInfo;
import com.evlarix.util.Either;
import com.evlarix.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OrmliteKDSmartDatabaseTest {

	static {
		// Set in a static initialiser so the property is in place before any test opens a database
		// through ORMLite, keeping its log output to errors.
		System.setProperty("com.j256.ormlite.logger.level", "ERROR");
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Unless a test names another group, samples, tags and media are written and read in this
	 * sample group.
	 */
	private static final SampleGroupChoice KDSMART = SampleGroupChoice.KDSMART_SAMPLE_GROUP;
	/**
	 * Kept so the demo-data test can shut the database down and reopen the same file.
	 */
	private File dbFile;
	private KDSmartDatabase db;

	@Before
	public void open() throws IOException {
		dbFile = new File(tmp.getRoot(), "test.sqlite");
		db = Kds2xServerMain.openDatabase(dbFile, "SER1", new Kds2xServerMain.ConsoleLogProvider());
	}

	@After
	public void close() {
		// Runs after every test, including on the database the demo test reopened, because that
		// test reassigns the field.
		db.shutdown();
	}

	private Trial trial(String name) throws IOException {
		Trial t = new Trial();
		t.setTrialName(name);
		// The save fills in the trial id, which instance(), plots() and the tests read afterwards.
		db.saveTrial(t);
		return t;
	}

	private Trait trait(String name, TraitLevel level) throws IOException {
		Trait t = new Trait();
		t.setTraitName(name);
		t.setTraitLevel(level);
		db.saveTrait(t, false, false);
		return t;
	}

	private TraitInstance instance(Trial trial, Trait trait, int number) throws Exception {
		TraitInstance ti = new TraitInstance();
		ti.setTrialId(trial.getTrialId());
		ti.setTraitId(trait.getTraitId());
		ti.setInstanceNumber(number);
		// Trait instances have no dedicated save call here, so they go through the generic
		// creation path in add().
		return add(TraitInstance.class, ti);
	}

	private <T> T add(Class<? extends T> itemClass, T item) throws Exception {
		// The class argument names the entity type to create. The item is returned because
		// creation fills in its id, as the PlotAttribute test reads getPlotAttributeId() right
		// after add().
		db.getItemConsumerHelper().createNewItemInDatabase(itemClass, item);
		return item;
	}

	private Tag tag(String label) throws IOException {
		Tag t = new Tag();
		t.setLabel(label);
		db.addOrSaveTag(t);
		return t;
	}

	/** Plots in columns 1..nPlots, each with specimens 1..nSpecimens. */
	private List<Plot> plots(Trial trial, int nPlots, int nSpecimens) throws IOException {
		List<Plot> result = new ArrayList<>();
		// Every plot is in row 1, at columns 1 to nPlots. Each plot is saved before its specimens
		// because the specimens need its id. For example, plots(trial, 2, 3) gives 2 plots and 6
		// specimens.
		for (int p = 1; p <= nPlots; ++p) {
			Plot plot = new Plot();
			plot.setTrialId(trial.getTrialId());
			plot.setPlotColumn(p);
			plot.setPlotRow(1);
			db.savePlot(plot, false);
			for (int s = 1; s <= nSpecimens; ++s) {
				Specimen sp = new Specimen();
				sp.setTrialId(trial.getTrialId());
				sp.setPlotId(plot.getPlotId());
				sp.setSpecimenNumber(s);
				db.saveSpecimen(sp, false);
			}
			result.add(plot);
		}
		return result;
	}

	private List<Sample> samples(Trial trial) throws IOException {
		final List<Sample> result = new ArrayList<>();
		db.visitSamplesForTrial(KDSMART, trial.getTrialId(),
				SampleOrder.ALL_GROUPED_BY_PLOT, collector(result));
		return result;
	}

	/**
	 * Accepts every item by returning true, so a visit never stops early. The expected count is
	 * ignored.
	 */
	private static <T> TrialItemVisitor<T> collector(final List<T> into) {
		return new TrialItemVisitor<T>() {
			@Override
			public void setExpectedItemCount(int count) {
			}

			@Override
			public boolean consumeItem(T item) {
				into.add(item);
				return true;
			}
		};
	}

	@Test
	public void demoDataFillsNewFileAndSurvivesReopening() throws Exception {
		// This progress never asks to cancel, so demo population always runs to the end.
		ProgressUpdater progress = new ProgressUpdater() {
			@Override public boolean isCancelRequested() { return false; }
			@Override public void startProgressSection(String name) { }
			@Override public void setProgress(int count) { }
			@Override public void setMax(int count) { }
		};
		db.populateWithDemoData(true, progress);
		List<Trial> trials = db.getTrials();
		assertTrue(trials.size() >= 2);
		assertFalse(db.getTraits().isEmpty() || db.getTags().isEmpty());
		List<Specimen> specimens = new ArrayList<>();
		List<Sample> scored = new ArrayList<>();
		for (Trial t : trials) {
			assertTrue(db.getPlotCount(t) > 0);
			// Gathers the specimens of every trial, to check that the demo data holds specimens as
			// well as scored samples.
			db.visitSpecimensForTrial(t.getTrialId(), specimens::add);
			for (Sample s : samples(t)) {
				if (s.getTraitValue() != null) {
					scored.add(s);
				}
			}
		}
		assertFalse(specimens.isEmpty() || scored.isEmpty());

		// Reopening the same file checks that the trials were written to disk and did not live
		// only in the open connection.
		db.shutdown();
		db = Kds2xServerMain.openDatabase(dbFile, "SER1", new Kds2xServerMain.ConsoleLogProvider());
		assertEquals(trials, db.getTrials());
		// Populating again clears the tables first.
		db.populateWithDemoData(false, progress);
		// A second population must reproduce the same trials, compared through their string forms.
		assertEquals(trials.toString(), db.getTrials().toString());
	}

	@Test
	public void entitiesSavedAndReadBackWithUsageQueries() throws Exception {
		TrialAttribute ta = new TrialAttribute();
		ta.setTrialAttributeName("Site");
		ta.setTrialAttributeValue("North");
		Trial trial = new Trial();
		trial.setTrialName("T1");
		db.saveTrial(trial, singletonList(ta), true);

		Trait height = trait("Height", TraitLevel.PLOT);
		// The unused trait and the unused tag give the usage queries ids that must map to empty
		// sets instead of being left out.
		Trait unused = trait("Unused", TraitLevel.PLOT);
		instance(trial, height, 1);
		Tag tag = tag("Lodged");
		Tag unusedTag = tag("Spare");

		Plot plot = plots(trial, 1, 2).get(0);
		PlotAttribute pa = new PlotAttribute();
		pa.setTrialId(trial.getTrialId());
		pa.setPlotAttributeName("Variety");
		add(PlotAttribute.class, pa);
		PlotAttributeValue pav = new PlotAttributeValue();
		pav.setTrialId(trial.getTrialId());
		pav.setPlotId(plot.getPlotId());
		pav.setAttributeId(pa.getPlotAttributeId());
		pav.setAttributeValue("Gladius");
		add(PlotAttributeValue.class, pav);
		SampleImpl sample = new SampleImpl();
		sample.setTrialId(trial.getTrialId());
		sample.setPlotId(plot.getPlotId());
		sample.setTraitId(height.getTraitId());
		sample.setTraitInstanceNumber(1);
		sample.setTraitValue("42");
		add(Sample.class, sample);
		// The tag is applied twice to specimen 2 and then once at plot level. The assertions below
		// still expect one plot label and one used tag id.
		db.setPlotTags(plot, 2, plot, 0, asList(tag, tag), null);
		db.setPlotTags(plot, PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT, plot, 0, singletonList(tag), null);

		assertEquals("T1", db.getTrial(trial.getTrialId()).getTrialName());
		assertEquals(trial.getTrialId(), db.findTrialByName("T1").getTrialId());
		// Neither id 9999 nor the name "none" was stored, so both lookups give null.
		assertNull(db.getTrial(9999));
		assertNull(db.findTrialByName("none"));

		List<Plot> visited = new ArrayList<>();
		// The Either's right side is TRUE when the visitor took every plot.
		assertEquals(Boolean.TRUE, db.visitPlotsForTrial(trial.getTrialId(),
				KDSMART, WithPlotAttributesOption.WITH_PLOT_ATTRIBUTES,
				collector(visited)).right());
		Plot read = visited.get(0);
		assertEquals(2, read.getSpecimens().size());
		assertEquals("Gladius", read.getPlotAttributeValues().get(0).getAttributeValue());
		assertEquals(singletonList("Lodged"), read.getTagLabels());
		assertEquals("42", samples(trial).get(0).getTraitValue());

		TrialInfo info = db.getTrialInfo(trial.getTrialId());
		assertEquals("North", info.trialAttributes.get(0).getTrialAttributeValue());
		assertEquals("Variety", info.plotAttributes.get(0).getPlotAttributeName());
		// Only Height has a trait instance, so it is the only trait id listed for the trial. The
		// unused trait is not listed.
		assertEquals(singletonList(height.getTraitId()), info.trialTraitIds);
		assertNull(db.getTrialInfo(9999));

		Map<Integer, Set<Trial>> byTrait = db.getTrialsUsedByTraitId(
				new HashSet<>(asList(height.getTraitId(), unused.getTraitId())));
		assertEquals(singleton(trial), byTrait.get(height.getTraitId()));
		assertTrue(byTrait.get(unused.getTraitId()).isEmpty());
		Map<Integer, Set<Trial>> byTag = db.getTrialsUsedByTagId(new int[] { tag.getTagId(), unusedTag.getTagId() });
		assertEquals(singleton(trial), byTag.get(tag.getTagId()));
		assertTrue(byTag.get(unusedTag.getTagId()).isEmpty());
		assertEquals(singletonList(tag.getTagId()), db.getTagsUsedByTrial(trial.getTrialId()));
	}

	@Test
	public void saveNewSamplesOnBatchCreatesOnePerPlotAndSpecimenAndStopsWhenAsked() throws Exception {
		Trial trial = trial("T");
		// 2 plots, each with 3 specimens.
		plots(trial, 2, 3);
		TraitInstance plotTi = instance(trial, trait("Vigour", TraitLevel.PLOT), 1);
		TraitInstance plotTi2 = instance(trial, trait("Note", TraitLevel.PLOT), 1);
		TraitInstance specTi = instance(trial, trait("Height", TraitLevel.SPECIMEN), 2);
		final List<Integer> percents = new ArrayList<>();

		// List.add returns true, so this callback lets the batch go on. Expected count: the 2
		// plot-level instances make one sample per plot (2 × 2), and the specimen-level instance
		// makes one per specimen (2 × 3), giving 10.
		Either<IOException, Integer> either = db.saveNewSamplesOnBatch("T", trial,
				new HashSet<>(asList(plotTi, plotTi2)), singleton(specTi),
				pc -> percents.add(pc));
		assertEquals(Integer.valueOf(2 * 2 + 2 * 3), either.right());
		// The callback is called twice, with 50 and then 100.
		assertEquals(asList(50, 100), percents);
		// Ten distinct string forms show that no sample was created twice.
		assertEquals(10, samples(trial).stream().map(Object::toString).distinct().count());

		Trial other = trial("U");
		plots(other, 2, 0);
		// This callback returns false, which cancels the batch. The result is an IOException on
		// the left, and no sample is left in the trial.
		either = db.saveNewSamplesOnBatch("T", other, singleton(plotTi),
				Collections.<TraitInstance>emptySet(), pc -> false);
		assertEquals("User Cancelled", either.left().getMessage());
		assertTrue(samples(other).isEmpty());
	}

	@Test
	public void mediaFilesByExistenceAndSpecimenNumber() throws Exception {
		Trial trial = trial("T");
		Plot plot = plots(trial, 1, 1).get(0);
		File present = tmp.newFile("a.jpg");
		File missing = new File(tmp.getRoot(), "gone.jpg");
		// Only the existing file, stored for specimen 1, should be returned. The missing path and
		// the directory, both stored for the plot itself (specimen 0), should be reported through
		// the callback.
		db.addMediaFile(KDSMART, trial, plot, 1, present);
		db.addMediaFile(KDSMART, trial, plot, 0, missing);
		db.addMediaFile(KDSMART, trial, plot, 0, tmp.getRoot());
		MediaFileRecord otherGroup = new MediaFileRecord();
		otherGroup.trialId = trial.getTrialId();
		otherGroup.plotId = plot.getPlotId();
		// This record is in sample group 1. The assertions expect neither the result nor the why
		// list to include it when reading the KDSmart group.
		otherGroup.setSampleGroupId(1);
		otherGroup.setFilePath(present.getPath());
		db.addMediaFileRecord(otherGroup);

		List<Pair<WhyMissing, String>> why = new ArrayList<>();
		Map<Integer, List<File>> files = db.getMediaFilesBySpecimenNumber(KDSMART,
				trial.getTrialId(), plot, p -> why.add(p));
		assertEquals(singletonMap(1, singletonList(present)), files);
		assertEquals(2, why.size());
		// Reasons arrive in the order the records were added: the missing file first, then the
		// directory.
		assertEquals(WhyMissing.FILE_NOT_FOUND, why.get(0).first);
		assertEquals(missing.getPath(), why.get(0).second);
		assertEquals(WhyMissing.NOT_A_FILE, why.get(1).first);
	}

	/** A batch that creates the trial, then fails by throwing or returns result for accept. */
	private Either<Exception, String> batch(final String name, final boolean fail, final boolean accept) {
		// doBatch runs call() and then passes its result to checkSuccess(). A thrown exception
		// comes back on the left, and the result comes back on the right even when checkSuccess
		// refuses it.
		return db.doBatch(new BatchHandler<String>() {
			@Override
			public String call() throws Exception {
				trial(name);
				if (fail) {
					throw new IOException("boom");
				}
				return name;
			}

			@Override
			public boolean checkSuccess(String r) {
				return accept;
			}
		});
	}

	@Test
	public void doBatchRollsBackOnExceptionAndOnRefusedResult() throws Exception {
		// The thrown batch and the refused batch both leave no trial behind, while the accepted
		// batch keeps its one trial.
		assertEquals("boom", batch("Thrown", true, true).left().getMessage());
		assertEquals("Refused", batch("Refused", false, false).right());
		assertTrue(db.getTrials().isEmpty());
		assertEquals("Kept", batch("Kept", false, true).right());
		assertEquals(1, db.getTrials().size());
	}

	@Test
	public void visitsStopWhenTheVisitorDeclines() throws Exception {
		Trial trial = trial("T");
		plots(trial, 3, 0);
		// A one-element array, so the anonymous visitor can change the count.
		final int[] offered = { 0 };
		assertEquals(Boolean.FALSE, db.visitPlotsForTrial(trial.getTrialId(), SampleGroupChoice.NO_TAGS_SAMPLE_GROUP,
				WithPlotAttributesOption.WITHOUT_PLOT_ATTRIBUTES, new TrialItemVisitor<Plot>() {
					@Override
					public void setExpectedItemCount(int count) {
					}

					@Override
					public boolean consumeItem(Plot item) {
						// Returns true for the first plot and false for the second. The visit
						// stops after two of the three plots and reports FALSE.
						return ++offered[0] < 2;
					}
				}).right());
		assertEquals(2, offered[0]);
	}
}
