/*
 * Runs the CSV imports of trial plots, traits, tags and specimens against a fresh database file
 * for each test, then reads the database back to check what was stored. Each test writes its CSV
 * with csv, scans the heading with the matching CsvImportDefinition and passes the parsed heading
 * to the database's import method, which returns either an ImportError or a result. Failing
 * imports are checked for their line number and message and for leaving no trials, traits or tags
 * behind. The samples, specimens, instanceNumbers and trait helpers turn database contents into
 * plain values for assertions.
 */
package com.evlarix.kdsmart.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evlarix.android.CancelChecker;
import com.evlarix.kdsmart.db.csvio.CsvImportDefinition;
import com.evlarix.kdsmart.db.csvio.FileImportDataProvider;
import com.evlarix.kdsmart.db.csvio.ImportAsResourceIdProvider;
import com.evlarix.kdsmart.db.csvio.ImportError;
import com.evlarix.kdsmart.db.csvio.ParsedHeadingInfo;
import com.evlarix.kdsmart.db.csvio.PlotIdentCollector;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotIdentOption;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitNameStyle;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.util.SampleOrder;
import com.evlarix.kdsmart.db.util.TagImportTransactions;
import com.evlarix.kdsmart.db.util.TraitImportTransactions;
import com.evlarix.kdsmart.db.util.TrialImportPlotItemConsumer;
import com.evlarix.kdsmart.kdxs.Kds2xServerMain;
import com.evlarix.util.Either;
import com.evlarix.util.LogProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The CSV imports of trials, traits, tags and specimens, on a new SQLite database.
 */
public class CsvImportJobsTest {

	static {
		// Set when the class loads, before any test opens the database, so ORMLite logs only
		// errors.
		System.setProperty("com.j256.ormlite.logger.level", "ERROR");
	}

	/**
	 * Answers null to every request; it is passed wherever a scan or import asks for one.
	 */
	private static final ImportAsResourceIdProvider RES = ias -> null;
	private static final LogProvider LOG = new Kds2xServerMain.ConsoleLogProvider();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Created in open inside the temporary folder and shut down in close, which runs before the
	 * folder rule deletes the file.
	 */
	private KDSmartDatabase db;

	@Before
	public void open() throws IOException {
		db = Kds2xServerMain.openDatabase(tmp.newFile("kds.db"), "TEST-1", LOG);
	}

	@After
	public void close() {
		db.shutdown();
	}

	/**
	 * Joins the lines with newlines, with no trailing newline, and writes them as UTF-8 to a new
	 * temporary file. The heading line is the first line unless a test puts note lines before it.
	 */
	private File csv(String... lines) throws IOException {
		File f = tmp.newFile();
		Files.write(f.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * Scans the heading, feeds it to a new plot ident collector, then imports. The trial is named
	 * Default when the file has no TrialName column. With barcode checking on, a barcode problem
	 * comes back as a left. cancel may be null.
	 */
	private Either<ImportError, TrialImportPlotItemConsumer> importTrial(File file, CancelChecker cancel)
			throws Exception {
		ParsedHeadingInfo<Plot> phi = CsvImportDefinition.IMPORT_TRIAL_PLOTS.readUptoAndScanHeading(
				new FileImportDataProvider(file), LOG, RES);
		PlotIdentCollector collector = new PlotIdentCollector(RES);
		collector.initialiseUsing(phi);
		return db.importTrialOnBackGroundThread(null, "Default", null, 0, null, SampleImpl::new,
				collector, TraitNameStyle.TRAILING_COLON, phi, cancel, null,
				PlotIdentCollector.BarcodeCheck.ERROR_IF_BARCODE_PROBLEM);
	}

	/** "traitName@plotId.specimenNumber" to value (null when unscored), for every sample of the trial. */
	private Map<String, String> samples(Trial trial) throws IOException {
		// Read once so each sample's trait id can be turned into a trait name.
		Map<Integer, Trait> traits = db.getTraitMap();
		// A TreeMap keeps the keys sorted, so a test can compare the whole map with one
		// assertEquals.
		Map<String, String> result = new TreeMap<>();
		db.visitSamplesForTrial(SampleGroupChoice.KDSMART_SAMPLE_GROUP, trial.getTrialId(),
				SampleOrder.ALL_GROUPED_BY_PLOT, new TrialItemVisitor<Sample>() {
					@Override
					public void setExpectedItemCount(int count) {
					}

					@Override
					public boolean consumeItem(Sample s) {
						result.put(traits.get(s.getTraitId()).getTraitName() + "@" + s.getPlotId() + "." + s.getSpecimenNumber(),
								s.getTraitValue());
						return true;
					}
				});
		return result;
	}

	/**
	 * Collects every specimen of the trial, in the order the database visits them.
	 */
	private List<Specimen> specimens(Trial trial) throws IOException {
		List<Specimen> result = new ArrayList<>();
		db.visitSpecimensForTrial(trial.getTrialId(), s -> result.add(s));
		return result;
	}

	@Test
	public void importTrialCreatesTrialPlotsSpecimensTraitsAndSamples() throws Exception {
		// Two plots in trial Wheat. The Tags cell is split on |, Height is a plot-level trait and
		// Leaf#2 is specimen 2 of trait Leaf. The second line leaves Tags and Leaf empty.
		File file = csv(
				"TrialName,Column,Row,Barcode,Tags,Height,Leaf#2",
				"Wheat,1,1,B1,good|tall,10,3",
				"Wheat,2,1,B2,,12,");

		Either<ImportError, TrialImportPlotItemConsumer> either = importTrial(file, null);

		// The Either's text is the failure message if the import went left.
		assertTrue(String.valueOf(either), either.isRight());
		ImportTrialResult result = either.right().getImportTrialResult();
		assertEquals(2, result.plotCount);
		// One Height sample and one Leaf specimen sample on each of the two plots give 2 and 2.
		assertEquals(2, result.plotSampleCount);
		assertEquals(2, result.specimenSampleCount);
		assertEquals(2, result.traitsAdded.size());
		// good and tall come from the first line; the empty cell adds none.
		assertEquals(2, result.tagsAdded.size());

		Trial trial = db.findTrialByName("Wheat");
		assertEquals(1, db.getTrials().size());
		// Plots given by Column and Row make the trial identify them by position.
		assertEquals(PlotIdentOption.Y_THEN_X, trial.getPlotIdentOption());
		assertEquals(2, db.getPlotCount(trial));
		assertEquals(2, db.getTraitInstances(trial.getTrialId(), KDSmartDatabase.WithTraitOption.ALL_WITH_TRAITS).size());
		// Each plot gets one specimen, number 2 from Leaf#2.
		assertEquals(2, specimens(trial).size());
		assertEquals(2, db.getTagsUsedByTrial(trial.getTrialId()).size());

		List<Plot> plots = new ArrayList<>();
		db.visitPlotsForTrial(trial.getTrialId(), SampleGroupChoice.NO_SAMPLES_SAMPLE_GROUP,
				KDSmartDatabase.WithPlotAttributesOption.WITHOUT_PLOT_ATTRIBUTES, new TrialItemVisitor<Plot>() {
					@Override
					public void setExpectedItemCount(int count) {
					}

					@Override
					public boolean consumeItem(Plot p) {
						plots.add(p);
						return true;
					}
				});
		// Sorted by column so index 0 is the column 1 line with barcode B1, whatever order the
		// visit used.
		plots.sort((a, b) -> a.getPlotColumn() - b.getPlotColumn());
		assertEquals("B1", plots.get(0).getBarcode());
		int p1 = plots.get(0).getPlotId();
		int p2 = plots.get(1).getPlotId();
		Map<String, String> expected = new TreeMap<>();
		expected.put("Height@" + p1 + ".0", "10");
		expected.put("Height@" + p2 + ".0", "12");
		expected.put("Leaf@" + p1 + ".2", "3");
		// The empty Leaf cell still gets a sample, unscored, held in the map as null. Height
		// samples sit at specimen 0.
		expected.put("Leaf@" + p2 + ".2", null);
		assertEquals(expected, samples(trial));
	}
	@Test
	public void importTrialRefusesDuplicatePositionsAndLeavesNothingWhenStoppedOrCancelled() throws Exception {
		// The same position in another trial, or in another block, is allowed. Lines before the
		// heading line count.
		Either<ImportError, TrialImportPlotItemConsumer> either = importTrial(csv(
				"Field plan 2020",
				"TrialName,Column,Row,Height",
				"A,1,1,5",
				"B,1,1,6",
				"A,1,1,7"), null);
		assertEquals(5, either.left().lineNumber);
		assertTrue(either.left().message, either.left().message.startsWith("Duplicate (PlotColumn,PlotRow) In Trial A"));

		either = importTrial(csv(
				"Block,Column,Row",
				"1,1,1",
				"2,1,1",
				"2,1,1"), null);
		assertEquals(4, either.left().lineNumber);
		assertEquals("Duplicate (PlotColumn,PlotRow): 1,1 for Block 2", either.left().message);

		either = importTrial(csv(
				"PlotId,Height",
				"7,1",
				"7,2"), null);
		assertEquals(3, either.left().lineNumber);

		// A missing barcode is a warning the user may get past by importing again without the check.
		either = importTrial(csv(
				"Column,Row,Barcode",
				"1,1,B1",
				"2,1,"), null);
		assertEquals(3, either.left().lineNumber);
		assertTrue(! either.left().isError());

		int[] polls = new int[1];
		either = importTrial(csv(
				"Column,Row,Height",
				"1,1,5",
				"2,1,6"), () -> ++polls[0] > 1);
		assertEquals(ImportError.createCancelled(3).toString(), either.left().toString());

		// None of the refused or cancelled imports above left a trial or a trait behind.
		assertEquals(0, db.getTrials().size());
		assertEquals(0, db.getTraits().size());
	}

	@Test
	public void importTrialIdentifiesPlotsByIdOrBlockAndReadsEveryTraitColumnKind() throws Exception {
		// Flower exists before the import as an ELAPSED_DAYS trait, so its column is read as dates
		// against PlantingDate.
		Trait flower = new Trait();
		flower.setTraitName("Flower");
		flower.setTraitDataType(TraitDataType.ELAPSED_DAYS);
		db.saveTrait(flower, false, false);

		Either<ImportError, TrialImportPlotItemConsumer> either = importTrial(csv(
				"PlotId,PlantingDate,SpecimenCount,Height:2,Weight#*,Flower,Date:Height",
				"1,2020-01-01,2,11,4,2020-01-11,2020-01-01",
				"9,2020-01-01,2,,,,"), null);
		assertTrue(String.valueOf(either), either.isRight());
		Trial trial = db.findTrialByName("Default");
		assertEquals(PlotIdentOption.PLOT_ID, trial.getPlotIdentOption());
		// The origin is the smaller of the PlotIds 1 and 9.
		assertEquals(1, trial.getTrialLayout().getOriginPlotOrBlockId());
		assertEquals(3, trial.getTrialLayout().getRunLength());
		// SpecimenCount 2 on each of the two plots gives 4 specimens.
		assertEquals(4, specimens(trial).size());
		ImportTrialResult result = either.right().getImportTrialResult();
		assertEquals(4, result.plotSampleCount);
		assertEquals(4, result.specimenSampleCount);
		// The :2 suffix makes Height instance 2, and the other trait columns give instance 1.
		assertEquals(Arrays.asList(2, 1, 1), instanceNumbers(trial));
		// Flower's 2020-01-11 is 10 days after the 2020-01-01 planting, stored as 10.
		assertTrue(samples(trial).values().contains("10"));

		// Removes the Default trial so the next imports into that name begin without it.
		db.deleteTrials(new int[] { trial.getTrialId() });
		// An elapsed-days cell that is not a date is refused with this message.
		assertEquals("Invalid Elapsed Days Value",
				importTrial(csv("PlotId,PlantingDate,Flower", "1,2020-01-01,soon"), null).left().message);

		either = importTrial(csv(
				"Block,Column,Row",
				"1,1,1",
				"2,1,1"), null);
		assertTrue(String.valueOf(either), either.isRight());
		// Block with Column and Row identifies plots as BLOCK_BYX, so 1,1 may appear once in each
		// block.
		assertEquals(PlotIdentOption.BLOCK_BYX, db.findTrialByName("Default").getPlotIdentOption());
	}

	private List<Integer> instanceNumbers(Trial trial) throws IOException {
		List<Integer> result = new ArrayList<>();
		for (TraitInstance ti : db.getTraitInstances(trial.getTrialId(),
				KDSmartDatabase.WithTraitOption.ALL_WITH_TRAITS)) {
			result.add(ti.getInstanceNumber());
		}
		return result;
	}
	private Trait trait(String name) throws IOException {
		for (Trait t : db.getTraits()) {
			if (t.getTraitName().equals(name)) {
				return t;
			}
		}
		return null;
	}

	@Test
	public void importTraitsAddsNewAndUpdatesChangedTraits() throws Exception {
		// Saved first as TEXT with unit mm. The file's lower-case height matches it, so it is
		// updated, not added.
		Trait height = new Trait();
		height.setTraitName("Height");
		height.setTraitUnit("mm");
		height.setTraitDataType(TraitDataType.TEXT);
		db.saveTrait(height, false, false);

		ParsedHeadingInfo<Trait> phi = CsvImportDefinition.IMPORT_TRAITS.readUptoAndScanHeading(new FileImportDataProvider(csv(
				"TraitName,Unit,ValRule",
				"height,cm,0..100",
				"Colour,,red|green")), LOG, RES);
		Either<ImportError, TraitImportTransactions> either = db.importTraitsFile(phi, 0, null);

		assertTrue(String.valueOf(either), either.isRight());
		assertEquals(1, either.right().traitsToBeAdded.size());
		assertEquals(1, either.right().traitsToBeUpdated.size());
		// Height is changed in place, so there are two traits, not three.
		assertEquals(2, db.getTraits().size());
		Trait h = trait("Height");
		assertEquals("cm", h.getTraitUnit());
		// A bare 0..100 rule becomes RANGE(0..100) and the type INTEGER. red|green becomes CHOICE
		// and the type CATEGORICAL.
		assertEquals(TraitDataType.INTEGER, h.getTraitDataType());
		assertEquals("RANGE(0..100)", h.getTraitValRule());
		Trait c = trait("Colour");
		assertEquals(TraitDataType.CATEGORICAL, c.getTraitDataType());
		assertEquals("CHOICE(red|green)", c.getTraitValRule());
	}
	/**
	 * The left of importing these lines as traits. It is null if the import succeeds.
	 */
	private ImportError traitsError(String... lines) throws Exception {
		ParsedHeadingInfo<Trait> phi = CsvImportDefinition.IMPORT_TRAITS.readUptoAndScanHeading(
				new FileImportDataProvider(csv(lines)), LOG, RES);
		return db.importTraitsFile(phi, 0, null).left();
	}

	@Test
	public void importTraitsReportsBadLinesAndAddsNothing() throws Exception {
		ImportError error = traitsError("TraitName,ValRule", "Good,1..5", "Bad,RANGE(x..)");
		assertEquals(3, error.lineNumber);
		assertEquals("RANGE(x..)", error.valueString);
		assertEquals("ValRule", error.importAsHeading.heading);

		assertEquals(3, traitsError("TraitName,DataType", "Good,INTEGER", "Bad,NUMBER").lineNumber);
		// Names clash regardless of case.
		assertEquals("Duplicate Trait Name", traitsError("TraitName", "Good", "GOOD").message);
		assertEquals("Missing Trait Name", traitsError("TraitName,Unit", "Good,cm", ",cm").message);
		assertEquals(0, db.getTraits().size());
	}
	private Either<ImportError, TagImportTransactions> importTags(String... lines) throws Exception {
		ParsedHeadingInfo<Tag> phi = CsvImportDefinition.IMPORT_TAGS.readUptoAndScanHeading(
				new FileImportDataProvider(csv(lines)), LOG, RES);
		return db.importTagsFile(0, phi, null);
	}

	@Test
	public void importTagsAddsNewTagsAndRefusesExistingLabels() throws Exception {
		// Both tags are new, so both are added.
		Either<ImportError, TagImportTransactions> either = importTags("Label,Description", "Dry,Too dry", "Wet,Too wet");
		assertTrue(String.valueOf(either), either.isRight());
		assertEquals(2, either.right().tagsToBeAdded.size());
		assertEquals(2, db.getAllTags().size());

		// Each problem line is listed: a label that matches an existing one in another case, or an
		// existing label with a different description. The problems are joined with newlines, and
		// Hail is not added either.
		either = importTags("Label,Description", "Hail,Hail damage", "wet,Too wet", "Dry,Parched");
		assertEquals("Line#3: Tag exists as 'Wet': 'wet'\nLine#4: Tag exists with description 'Too dry': 'Dry'",
				either.left().message);
		assertEquals(2, db.getAllTags().size());

		// Labels repeated within one file clash regardless of case.
		assertEquals("Duplicate Tag Label", importTags("Label,Description", "Sun,x", "sun,y").left().message);
		assertEquals(2, db.getAllTags().size());
	}
	@Test
	public void importSpecimensAddsSpecimensToTheTrialPlots() throws Exception {
		assertTrue(importTrial(csv("Column,Row", "1,1", "2,1"), null).isRight());
		Trial trial = db.findTrialByName("Default");

		// Column and Row match each line to its plot, and the right holds the number of specimens
		// added, 3.
		Either<ImportError, Integer> either = db.importSpecimensFile(0,
				csv("Column,Row,SpecimenNumber", "1,1,1", "1,1,2", "2,1,1"), trial, null);

		assertEquals(Integer.valueOf(3), either.right());
		List<String> found = new ArrayList<>();
		for (Specimen s : specimens(trial)) {
			found.add(s.getPlotColumn() + "." + s.getSpecimenNumber());
		}
		// Sorted by natural order, so the check does not depend on visit order.
		found.sort(null);
		assertEquals(Arrays.asList("1.1", "1.2", "2.1"), found);
	}
	@Test
	public void importSpecimensReportsMissingHeadersAndUnmatchedPlots() throws Exception {
		// Plots 1,1 in blocks 1 and 2, and 2,1 in block 1.
		assertTrue(importTrial(csv("Block,Column,Row", "1,1,1", "2,1,1", "1,2,1"), null).isRight());
		Trial trial = db.findTrialByName("Default");

		// Both Column and Row headings are needed. Plot alone or Column alone is refused.
		ImportError error = db.importSpecimensFile(0, csv("Plot,Note", "1,x"), trial, null).left();
		assertEquals("Missing Headers", error.message);
		error = db.importSpecimensFile(0, csv("Column,Note", "1,x"), trial, null).left();
		assertEquals("Missing Headers", error.message);

		error = db.importSpecimensFile(0, csv("Column,Row", "2,1", "3,3"), trial, null).left();
		assertEquals(3, error.lineNumber);
		assertEquals("No Plots at 3,3 for Trial 'Default'", error.message);
		// Without a Block column, 1,1 matches the plot in each block, so the error reports 2.
		error = db.importSpecimensFile(0, csv("Column,Row", "1,1"), trial, null).left();
		assertEquals("Multiple Plots(=2) found 1,1 for Trial 'Default'", error.message);
	}
}
