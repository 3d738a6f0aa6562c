/*
 * Runs the scoring code against a real database, made in a temporary file and filled with demo
 * data before each test, then shut down after it. One test collects the demo XY trial's plots and
 * trait instances, builds a visit list, and saves, rereads and removes its info. Another collects
 * two trials together and checks that trials whose plot positions overlap are refused. A third
 * clones a trial and compares a text description of the original and the copy. The progress and
 * plots-per-group providers are minimal so the database calls run to the end.
 */
package com.evlarix.kdsmart.scoring;

import static com.evlarix.kdsmart.db.KDSmartDatabase.WithPlotAttributesOption.WITH_PLOT_ATTRIBUTES;
import static com.evlarix.kdsmart.db.KDSmartDatabase.WithTraitOption.ALL_WITH_TRAITS;
import static com.evlarix.kdsmart.db.SampleGroupChoice.KDSMART_SAMPLE_GROUP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.PlotsAndTraitInstances;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.kdsmart.db.util.ProgressUpdater;
import com.evlarix.kdsmart.field.GradientChoice;
import com.evlarix.kdsmart.kdxs.Kds2xServerMain;
import com.evlarix.kdsmart.scoring.setup.PlotVisitListBuildParams;
import com.evlarix.util.Either;
import com.evlarix.util.LogProvider;
import com.evlarix.util.Orientation;
import com.evlarix.util.Origin;
import com.evlarix.util.Traversal;
import com.evlarix.util.VisitOrder2D;

public class ScoringJobsTest {

	static {
		// Set in a static block so the logging level is in place before any test opens a database.
		System.setProperty("com.j256.ormlite.logger.level", "ERROR");
	}

	private static final LogProvider LOG = new Kds2xServerMain.ConsoleLogProvider();

	/** Stand-ins for the host app's providers */
	private static final ProgressUpdater PROGRESS = new ProgressUpdater() {
		// Never asking to cancel lets every collection run to completion.
		@Override public boolean isCancelRequested() { return false; }
		@Override public void startProgressSection(String name) { }
		@Override public void setProgress(int count) { }
		@Override public void setMax(int count) { }
	};

	private static final PlotsPerGroupResourceProvider<String> PER_GROUP = new PlotsPerGroupResourceProvider<String>() {
		// Same sizing as the other test class: the enum position plus one. The resource id is just
		// the constant's name.
		@Override public int getNumberOfPlots(PlotsPerGroup ppg) { return ppg.ordinal() + 1; }
		@Override public String getRBid(PlotsPerGroup value) { return value.name(); }
	};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private KDSmartDatabase db;
	private Trial xy;

	@Before
	public void openDemoDatabase() throws Exception {
		// Each test gets a new database file from TemporaryFolder, so saved and cloned items do
		// not carry over between tests.
		db = Kds2xServerMain.openDatabase(tmp.newFile("scoring.db"), "SN1", LOG);
		db.populateWithDemoDataWithoutClearingDatabase(true);
		xy = db.findTrialByName("Demo XY Trial");
	}

	@After
	public void shutdown() {
		db.shutdown();
	}

	private static String position(PlotVisitGroup group) {
		// Each plot is written as "(column,row)". Every slot must hold a plot, since a null slot
		// would fail here.
		StringBuilder sb = new StringBuilder();
		for (Plot p : group.plots) {
			sb.append('(').append(p.getPlotColumn()).append(',').append(p.getPlotRow()).append(')');
		}
		return sb.toString();
	}

	@Test
	public void collectedPlotsBuildAVisitListWhoseInfoIsSavedReadAndRemoved() throws Exception {
		PlotsAndTraitInstances patis = db.collectPlotsFor(xy, KDSMART_SAMPLE_GROUP,
				WITH_PLOT_ATTRIBUTES, PROGRESS);
		assertEquals(48, patis.plots.size());
		// Vigour twice and every other trait once, but not the CALC trait
		assertEquals(7, patis.traitInstanceById.size());

		PlotVisitListBuildParams params = new PlotVisitListBuildParams(xy.getTrialId());
		params.visitOrder = new VisitOrder2D(Origin.LOWER_LEFT, Orientation.HORIZONTAL, Traversal.TWO_WAY);
		params.plotsPerGroup = PlotsPerGroup.TWO;
		params.tagsAvailable.addAll(db.getAllTags().subList(0, 2));
		// The first trait instance the map iterates is marked inactive, so reading the info back
		// must find it again.
		params.simpleScoringInactiveTraitInstances.add(patis.traitInstanceById.values().iterator().next());
		params.addPlotAttributes(db.getAllPlotAttributesForTrial(xy.getTrialId()).subList(0, 1));
		PlotVisitList pvl = new PlotVisitListBuilder(patis).create(xy, LOG, null, PER_GROUP, params,
				null, GradientChoice.DEFAULT_GRADIENT_CHOICE).right();

		// 8 columns by 3 pairs of rows, counted from the bottom; serpentine, so the second run comes
		// back along rows 3 and 4. A group's plots read from the walker's left.
		assertEquals(24, pvl.groups.size());
		Plot current = pvl.getCurrentPlot();
		// Starting lower left and going right, the walker's left is row 2, so group 0 is (1,2)
		// then (1,1). Group 8 starts the run back along rows 3 and 4, and going left puts row 3
		// first. Group 16 starts the third run. That gives 8 columns by 6 rows, which is 48 plots.
		assertEquals("(1,2)(1,1)", position(pvl.groups.get(0)));
		assertEquals("(8,2)(8,1)", position(pvl.groups.get(7)));
		assertEquals("(8,3)(8,4)", position(pvl.groups.get(8)));
		assertEquals("(1,6)(1,5)", position(pvl.groups.get(16)));
		assertEquals(current, pvl.groups.get(0).plots[0]);

		db.savePlotVisitListInfo(new PlotVisitListInfo(pvl));
		PlotVisitListInfo info = db.getPlotVisitListInfo(xy.getTrialId());
		// The saved info records the list's current plot as the last one scored.
		assertEquals(current.getPlotId(), info.lastScoredPlotId);

		// The ids read back are looked up in the database again.
		PlotVisitListBuildParams again = new PlotVisitListBuildParams(db, LOG, info);
		// Comparing sets ignores the order in which the tags come back.
		assertEquals(new HashSet<>(params.tagsAvailable), new HashSet<>(again.tagsAvailable));
		assertEquals(params.simpleScoringInactiveTraitInstances, again.simpleScoringInactiveTraitInstances);
		// Plot attributes are kept by name, found among the plots' values.
		assertEquals(1, again.plotAttributeNames.size());
		assertEquals(params.plotAttributeNames, again.plotAttributeNames);
		assertEquals(params.fieldViewPlotAttributeNames, again.fieldViewPlotAttributeNames);

		// Once removed, reading the info for the trial returns null.
		db.removePlotVisitListInfo(xy.getTrialId());
		assertNull(db.getPlotVisitListInfo(xy.getTrialId()));
	}

	private Plot addPlot(Trial trial, int column, int row) throws IOException {
		// The plot is saved, then returned, and callers read the plot id from it after saving.
		Plot p = new Plot();
		p.setTrialId(trial.getTrialId());
		p.setPlotColumn(column);
		p.setPlotRow(row);
		db.savePlot(p, false);
		return p;
	}

	@Test
	public void severalTrialsAreCollectedTogetherUnlessPlotsShareAPosition() throws Exception {
		Trial east = new Trial();
		east.setTrialName("East");
		db.saveTrial(east, null, false);
		// Column 9 lies outside XY's 8 columns, so this plot overlaps nothing.
		addPlot(east, 9, 1);
		// East has a plot attribute of its own, with a value on its second plot.
		PlotAttribute soil = new PlotAttribute();
		soil.setTrialId(east.getTrialId());
		soil.setPlotAttributeName("Soil");
		db.getItemConsumerHelper().createNewItemInDatabase(PlotAttribute.class, soil);
		PlotAttributeValue clay = new PlotAttributeValue();
		clay.setTrialId(east.getTrialId());
		clay.setPlotId(addPlot(east, 9, 2).getPlotId());
		clay.setAttributeId(soil.getPlotAttributeId());
		clay.setAttributeValue("Clay");
		db.getItemConsumerHelper().createNewItemInDatabase(PlotAttributeValue.class, clay);
		PlotsAndTraitInstances both = db.collectPlotsForTrials(Arrays.asList(xy, east),
				KDSMART_SAMPLE_GROUP, WITH_PLOT_ATTRIBUTES,
				ALL_WITH_TRAITS, PROGRESS);
		// XY's 48 plots plus East's 2 make 50.
		assertEquals(50, both.plots.size());
		assertEquals(8, both.traitInstanceById.size());
		// Each trial's plots keep their own trial's attribute values.
		assertEquals(2, both.plots.get(0).getPlotAttributeValues().size());
		// The last plot, at index 49, is East's second plot, which carries the Clay value. So XY's
		// plots come first in the list, then East's plots.
		assertEquals("Clay", both.plots.get(49).getPlotAttributeValues().get(0).getAttributeValue());
		assertEquals(3, both.plots.get(0).getSpecimens().size());

		// Refused: the block trial, whose blocks repeat its positions, and a plot of East on (1,1)
		addPlot(east, 1, 1);
		// Each pairing must throw an IOException whose message starts with "Overlapping plots".
		// The call to fail is reached only if the collection succeeds.
		for (Trial other : new Trial[] { db.findTrialByName("Demo Block Trial"), east }) {
			try {
				db.collectPlotsForTrials(Arrays.asList(xy, other), KDSMART_SAMPLE_GROUP,
						WITH_PLOT_ATTRIBUTES, ALL_WITH_TRAITS, PROGRESS);
				fail("overlapping plots collected");
			}
			catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("Overlapping plots"));
			}
		}
	}

	/** Trial attributes, trait instances, and each plot with its attribute values, specimens and samples. */
	private String describe(Trial trial) throws IOException {
		// For each plot the text holds the user plot id, the barcode, the attribute values, the
		// specimen numbers, and each sample's specimen number marked "+" if scored or "-" if not.
		StringBuilder sb = new StringBuilder();
		for (TrialAttribute ta : db.getAllTrialAttributes(trial.getTrialId())) {
			sb.append(ta.getTrialAttributeName()).append('=').append(ta.getTrialAttributeValue()).append(';');
		}
		for (TraitInstance ti : db.getTraitInstances(trial.getTrialId(), ALL_WITH_TRAITS)) {
			sb.append(ti.trait.getTraitName()).append('#').append(ti.getInstanceNumber()).append(';');
		}
		for (Plot p : db.collectPlotsFor(trial, KDSMART_SAMPLE_GROUP,
				WITH_PLOT_ATTRIBUTES, ALL_WITH_TRAITS, PROGRESS).plots) {
			List<Object> pavs = new ArrayList<>(p.getPlotAttributeValues());
			// Sorting by text makes the description the same whatever order the values are read
			// in.
			pavs.sort(Comparator.comparing(Object::toString));
			sb.append('\n').append(p.getUserPlotId()).append(p.getBarcode()).append(pavs).append(p.getSpecimenNumbers(false));
			for (Iterator<Sample> it = p.getSampleManager().getSampleIterator(p); it.hasNext();) {
				Sample sample = it.next();
				sb.append(sample.getSpecimenNumber()).append(sample.hasBeenScored() ? "+" : "-");
			}
		}
		return sb.toString();
	}

	@Test
	public void cloneCopiesTheTrialWithUnscoredSamples() throws Exception {
		// The clone is made from the XY trial's id under the new name "XY 2".
		Either<? extends Exception, Trial> either = new TrialCloning(db).cloneTrial(xy.getTrialId(), "XY 2", null,
				KDSMART_SAMPLE_GROUP);
		assertTrue(String.valueOf(either), either.isRight());
		Trial copy = db.findTrialByName("XY 2");
		assertEquals(PlotIdentSummary.serialise(xy.getPlotIdentSummary()), PlotIdentSummary.serialise(copy.getPlotIdentSummary()));
		String original = describe(xy);
		// The original must have at least one scored sample, or the comparison below would prove
		// nothing about scores.
		assertTrue(original.contains("+"));
		// The copy must match the original in everything, except that every "+" becomes "-", so
		// all of its samples are unscored.
		assertEquals(original.replace('+', '-'), describe(copy));

		// An unknown trial id gives a Left, and the count shows only the one good copy was added.
		assertTrue(new TrialCloning(db).cloneTrial(9999, "None", null, KDSMART_SAMPLE_GROUP).isLeft());
		assertEquals(3, db.getTrials().size());
	}
}
