/*
 * Tests that plots on a small grid are split into groups and ordered by the start corner,
 * orientation and traversal in the build params, and that the list's info records those params.
 * Each case builds the same 3 x 4 trial and its plots, hands them with the params to
 * PlotVisitListBuilder.create, and turns the resulting groups into a string of plot ids or run
 * headings to compare with the expected walk. visit also checks that every group's index equals
 * its place in the list, so each ordering case checks numbering too.
 */
package com.evlarix.kdsmart.scoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import com.evlarix.kdsimple.ScoringViewOption;
import com.evlarix.kdsimple.SpreadSheetViewColumnColorGradient;
import com.evlarix.kdsimple.SpreadSheetViewResourceCellSize;
import com.evlarix.kdsimple.SpreadSheetViewZoom;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialLayout;
import com.evlarix.kdsmart.field.FieldZoom;
import com.evlarix.kdsmart.field.GradientChoice;
import com.evlarix.kdsmart.field.OpacityChoice;
import com.evlarix.kdsmart.field.SearchSelection;
import com.evlarix.kdsmart.kdxs.Kds2xServerMain;
import com.evlarix.kdsmart.scoring.setup.PlotVisitListBuildParams;
import com.evlarix.util.Either;
import com.evlarix.util.Orientation;
import com.evlarix.util.Origin;
import com.evlarix.util.Traversal;
import com.evlarix.util.VisitOrder2D;
import com.google.gson.Gson;

public class PlotVisitListBuilderTest {

	/** The host's provider: ONE..FOUR plots per group. */
	private static final PlotsPerGroupResourceProvider<Void> GROUP_SIZES = new PlotsPerGroupResourceProvider<Void>() {
		// The group size is the constant's position in the enum plus one, so the second constant
		// gives 2 plots.
		@Override
		public int getNumberOfPlots(PlotsPerGroup ppg) {
			return ppg.ordinal() + 1;
		}
		@Override
		public Void getRBid(PlotsPerGroup value) {
			return null;
		}
	};

	/**
	 * A 3 column x 4 row trial whose layout puts column 1, row 1 at the upper left; plot id =
	 * 10 * column + row, so the field reads (top row first):
	 * 11 21 31 / 12 22 32 / 13 23 33 / 14 24 34.
	 */
	private static Trial trial3x4() {
		Trial trial = new Trial();
		// The id 42 matches the id that params passes to PlotVisitListBuildParams, and
		// infoKeepsTheListsSettingsAsIdsAndNames reads it back as info.trialId.
		trial.setTrialId(42);
		trial.setTrialLayout(TrialLayout.deserialise("UPPER_LEFT/VERTICAL/ONE_WAY/0/1/UPPER_LEFT"));
		// The summary gives ids 11..34, which covers every id plots3x4 makes, with columns 1..3
		// and rows 1..4.
		trial.setPlotIdentSummary(PlotIdentSummary.createForXY(range(11, 34), range(1, 3), range(1, 4)));
		return trial;
	}

	private static List<Plot> plots3x4(Integer... without) {
		// Plots are added row by row, left to right, with id 10 * column + row, and any id listed
		// in without is left out. For example plots3x4(21, 22) gives 10 plots with no plot at
		// column 2, rows 1 and 2.
		List<Plot> plots = new ArrayList<>();
		for (int row = 1; row <= 4; ++row) {
			for (int col = 1; col <= 3; ++col) {
				int id = 10 * col + row;
				if (! Arrays.asList(without).contains(id)) {
					// Gson fills plotId from a small JSON object, and column and row are set
					// afterwards with the setters.
					Plot p = new Gson().fromJson("{plotId:" + id + "}", Plot.class);
					p.setPlotColumn(col);
					p.setPlotRow(row);
					plots.add(p);
				}
			}
		}
		return plots;
	}

	private static IntRange range(int min, int max) {
		// The range is built by adding its two ends, min first, then max.
		IntRange r = new IntRange();
		r.add(min);
		r.add(max);
		return r;
	}

	/** visitOrder is "ORIGIN/ORIENTATION/TRAVERSAL". */
	private static PlotVisitListBuildParams params(String visitOrder, PlotsPerGroup ppg) {
		// The string must have three parts split by slashes. A name that is not an enum constant
		// makes valueOf throw IllegalArgumentException, and fewer parts give an index error.
		String[] vo = visitOrder.split("/");
		PlotVisitListBuildParams params = new PlotVisitListBuildParams(42);
		params.visitOrder = new VisitOrder2D(Origin.valueOf(vo[0]), Orientation.valueOf(vo[1]), Traversal.valueOf(vo[2]));
		params.plotsPerGroup = ppg;
		return params;
	}

	private static PlotVisitList create(Trial trial, List<Plot> plots, PlotVisitListBuildParams params) {
		// The builder gets no traits and no trait instances. The create call gets a console log,
		// GROUP_SIZES and a fixed gradient, which wins over params.gradientChoice, as the info
		// test shows.
		Either<IOException,PlotVisitList> either = new PlotVisitListBuilder(plots, Collections.<Integer,Trait>emptyMap(),
				Collections.<TraitInstance>emptyList())
				.create(trial, new Kds2xServerMain.ConsoleLogProvider(), null, GROUP_SIZES, params, null,
						GradientChoice.MAGENTA_GREENISHYELLOW_CYAN);
		// The Left value is the assertion message, so a failed build shows its IOException.
		assertTrue(String.valueOf(either.left()), either.isRight());
		return either.right();
	}

	private static PlotVisitList visit(List<Plot> plots, String visitOrder, PlotsPerGroup ppg) {
		PlotVisitList list = create(trial3x4(), plots, params(visitOrder, ppg));
		// Group indices must run 0, 1, 2 and so on, in list order.
		for (int i = 0; i < list.groups.size(); ++i) {
			assertEquals(i, list.groups.get(i).getGroupIndex());
		}
		return list;
	}

	/** Groups in visiting order, separated by spaces; plots in a group by commas, "-" for none. */
	private static String order(PlotVisitList list) {
		// For example, a group [null, 12] followed by [31, 32] gives "-,12 31,32". A null slot is
		// a place in a group with no plot.
		StringBuilder sb = new StringBuilder();
		for (PlotVisitGroup g : list.groups) {
			// A space goes only before the second and later groups, so there is no leading space.
			sb.append(sb.length() > 0 ? " " : "");
			for (int k = 0; k < g.plots.length; ++k) {
				sb.append(k > 0 ? "," : "").append(g.plots[k] == null ? "-" : String.valueOf(g.plots[k].getPlotId()));
			}
		}
		return sb.toString();
	}

	private static String order(List<Plot> plots, String visitOrder, PlotsPerGroup ppg) {
		return order(visit(plots, visitOrder, ppg));
	}

	/** The heading of each run in visiting order, a repeat of the previous heading left out. */
	private static String headings(PlotVisitList list) {
		// Repeats are compared only with the group just before, so a ONE_WAY walk of three DOWN
		// runs gives "DOWN". A TWO_WAY walk gives one word per run.
		StringBuilder sb = new StringBuilder();
		String prev = null;
		for (PlotVisitGroup g : list.groups) {
			String h = g.walkSegment.heading.name();
			if (! h.equals(prev)) {
				sb.append(prev != null ? " " : "").append(h);
			}
			prev = h;
		}
		return sb.toString();
	}

	@Test
	public void singlePlotGroupsAndRunHeadingsFollowEachCornerOrientationAndTraversal() {
		// Each case holds the visit order, the expected ids for single-plot groups, and the
		// expected run headings. For example, UPPER_LEFT/VERTICAL/TWO_WAY goes down column 1
		// (11..14), up column 2 (24..21), then down column 3.
		String[][] cases = {
				{ "UPPER_LEFT/VERTICAL/ONE_WAY",    "11 12 13 14 21 22 23 24 31 32 33 34", "DOWN" },
				{ "UPPER_LEFT/VERTICAL/TWO_WAY",    "11 12 13 14 24 23 22 21 31 32 33 34", "DOWN UP DOWN" },
				{ "UPPER_LEFT/HORIZONTAL/ONE_WAY",  "11 21 31 12 22 32 13 23 33 14 24 34", "RIGHT" },
				{ "UPPER_LEFT/HORIZONTAL/TWO_WAY",  "11 21 31 32 22 12 13 23 33 34 24 14", "RIGHT LEFT RIGHT LEFT" },
				{ "LOWER_LEFT/VERTICAL/ONE_WAY",    "14 13 12 11 24 23 22 21 34 33 32 31", "UP" },
				{ "LOWER_LEFT/VERTICAL/TWO_WAY",    "14 13 12 11 21 22 23 24 34 33 32 31", "UP DOWN UP" },
				{ "LOWER_LEFT/HORIZONTAL/ONE_WAY",  "14 24 34 13 23 33 12 22 32 11 21 31", "RIGHT" },
				{ "LOWER_LEFT/HORIZONTAL/TWO_WAY",  "14 24 34 33 23 13 12 22 32 31 21 11", "RIGHT LEFT RIGHT LEFT" },
				{ "UPPER_RIGHT/VERTICAL/ONE_WAY",   "31 32 33 34 21 22 23 24 11 12 13 14", "DOWN" },
				{ "UPPER_RIGHT/VERTICAL/TWO_WAY",   "31 32 33 34 24 23 22 21 11 12 13 14", "DOWN UP DOWN" },
				{ "UPPER_RIGHT/HORIZONTAL/ONE_WAY", "31 21 11 32 22 12 33 23 13 34 24 14", "LEFT" },
				{ "UPPER_RIGHT/HORIZONTAL/TWO_WAY", "31 21 11 12 22 32 33 23 13 14 24 34", "LEFT RIGHT LEFT RIGHT" },
				{ "LOWER_RIGHT/VERTICAL/ONE_WAY",   "34 33 32 31 24 23 22 21 14 13 12 11", "UP" },
				{ "LOWER_RIGHT/VERTICAL/TWO_WAY",   "34 33 32 31 21 22 23 24 14 13 12 11", "UP DOWN UP" },
				{ "LOWER_RIGHT/HORIZONTAL/ONE_WAY", "34 24 14 33 23 13 32 22 12 31 21 11", "LEFT" },
				{ "LOWER_RIGHT/HORIZONTAL/TWO_WAY", "34 24 14 13 23 33 32 22 12 11 21 31", "LEFT RIGHT LEFT RIGHT" },
		};
		for (String[] c : cases) {
			PlotVisitList list = visit(plots3x4(), c[0], PlotsPerGroup.ONE);
			assertEquals(c[0], c[1], order(list));
			assertEquals(c[0], c[2], headings(list));
		}
	}

	@Test
	public void largerGroupsReadFromTheWalkersLeftAndPadShortClumps() {
		// A group takes the next rows, or columns, along the walk and lists them from the walker's
		// left. Going right from the upper left, the walker's left is row 1, so the first pair is
		// 11,12. On the way back going left, the walker's left is row 4, so the pair is 34,33.
		// Going down, the walker's left is column 2, so the pair is 21,11. The odd column 3 then
		// gets a null slot: 31,-.
		Object[][] cases = {
				{ "UPPER_LEFT/HORIZONTAL/TWO_WAY", PlotsPerGroup.TWO, "11,12 21,22 31,32 34,33 24,23 14,13" },
				{ "UPPER_LEFT/HORIZONTAL/ONE_WAY", PlotsPerGroup.TWO, "11,12 21,22 31,32 13,14 23,24 33,34" },
				{ "UPPER_LEFT/VERTICAL/ONE_WAY", PlotsPerGroup.TWO, "21,11 22,12 23,13 24,14 31,- 32,- 33,- 34,-" },
				{ "LOWER_LEFT/VERTICAL/ONE_WAY", PlotsPerGroup.TWO, "14,24 13,23 12,22 11,21 34,- 33,- 32,- 31,-" },
				{ "UPPER_RIGHT/VERTICAL/TWO_WAY", PlotsPerGroup.TWO, "31,21 32,22 33,23 34,24 14,- 13,- 12,- 11,-" },
				{ "LOWER_RIGHT/HORIZONTAL/TWO_WAY", PlotsPerGroup.THREE, "34,33,32 24,23,22 14,13,12 11,-,- 21,-,- 31,-,-" },
				{ "LOWER_RIGHT/VERTICAL/TWO_WAY", PlotsPerGroup.FOUR, "14,24,34,- 13,23,33,- 12,22,32,- 11,21,31,-" },
		};
		for (Object[] c : cases) {
			assertEquals(c[0] + " " + c[1], c[2], order(plots3x4(), (String) c[0], (PlotsPerGroup) c[1]));
		}
	}

	@Test
	public void emptyCellsAreSkippedOrLeftEmptyInTheirGroup() {
		// With 21 and 22 gone, single-plot groups skip them. With pairs, the groups for columns 2
		// (rows 1, 2) have no plots and are dropped. With only 22 gone, that group keeps 21 and an
		// empty slot.
		String serpentine = "UPPER_LEFT/HORIZONTAL/TWO_WAY";
		assertEquals("11 31 32 12 13 23 33 34 24 14", order(plots3x4(21, 22), serpentine, PlotsPerGroup.ONE));
		assertEquals("11,12 31,32 34,33 24,23 14,13", order(plots3x4(21, 22), serpentine, PlotsPerGroup.TWO));
		assertEquals("11,12 21,- 31,32 34,33 24,23 14,13", order(plots3x4(22), serpentine, PlotsPerGroup.TWO));
	}

	@Test
	public void noPlotsGiveNoGroups() {
		// An empty plot list gives no groups, no current plot, and a lastScoredPlotId of 0 in the
		// info.
		PlotVisitList list = create(trial3x4(), new ArrayList<Plot>(), params("LOWER_LEFT/VERTICAL/TWO_WAY", PlotsPerGroup.TWO));
		assertTrue(list.groups.isEmpty());
		assertNull(list.getCurrentPlot());
		assertEquals(0, new PlotVisitListInfo(list).lastScoredPlotId);
	}

	@Test
	public void aTrialWithoutColumnsAndRowsTakesThemFromItsLayout() {
		// The trial's summary keeps only the id range 1..10, and the plots have only user plot
		// ids, with no column or row. The list's column and row ranges must then come from the
		// layout: 10 plots in 4 columns fill 3 rows.
		Trial trial = trial3x4();
		trial.setTrialLayout(TrialLayout.deserialise("LOWER_LEFT/HORIZONTAL/TWO_WAY/4/1/LOWER_LEFT"));
		trial.setPlotIdentSummary(PlotIdentSummary.createForXY(range(1, 10), null, null));
		List<Plot> plots = new ArrayList<>();
		for (int id = 1; id <= 10; ++id) {
			Plot p = new Plot();
			p.setUserPlotId(id);
			plots.add(p);
		}
		PlotVisitList list = create(trial, plots, params("LOWER_LEFT/HORIZONTAL/ONE_WAY", PlotsPerGroup.ONE));
		assertEquals("1..4", list.plotColumnRange.toString());
		assertEquals("1..3", list.plotRowRange.toString());
		// The ranges are set on the list, and the trial's own summary still has no column range.
		assertTrue(trial.getPlotIdentSummary().xColumnRange.isEmpty());
		assertEquals(10, list.groups.size());
		// The walk starts from user plot id 1.
		assertEquals(Integer.valueOf(1), list.getCurrentPlot().getUserPlotId());
	}

	@Test
	public void infoKeepsTheListsSettingsAsIdsAndNames() {
		// Each setting is given a value that is not its default, so each assertion below shows the
		// value was carried over.
		PlotVisitListBuildParams params = params("UPPER_LEFT/HORIZONTAL/TWO_WAY", PlotsPerGroup.TWO);
		params.leftHandedMode = true;
		params.lockScoredTraits = true;
		params.useWhiteBackground = true;
		params.showWhenTraitScoredLast = true;
		params.fieldZoom = FieldZoom.LARGE;
		params.opacityChoice = OpacityChoice.TRANSPARENT;
		params.gradientChoice = GradientChoice.SEAGREEN_SKYBLUE_ALICEBLUE; // create's argument wins
		params.searchSelection = SearchSelection.BARCODE;
		params.showScoresOnOrAfter = new Date(1000);
		params.fieldViewTraitInstanceOptionIds.add(7);
		params.traitInstanceIdsForPlotInfo.add(8);
		// A null set of tag bundle ids comes back in the info as an empty set.
		params.tagBundleIds = null;
		params.tagsAvailable.add(new Gson().fromJson("{tagId:5,label:'a'}", Tag.class));
		PlotAttribute pa = new PlotAttribute();
		pa.setPlotAttributeId(6);
		params.simpleScoringPlotAttributesSelected.add(pa);
		TraitInstance ti = new TraitInstance();
		ti.setTraitInstanceId(9);
		params.simpleScoringInactiveTraitInstances.add(ti);
		params.sampleIdLastScored = 3;
		params.colorGradientForSpreadSheetView = SpreadSheetViewColumnColorGradient.SEAGREEN_SKYBLUE_ALICEBLUE;
		params.spreadSheetViewCellSize = SpreadSheetViewResourceCellSize.LARGE;
		params.spreadSheeViewZoom = SpreadSheetViewZoom.MEDIUM;
		params.scoringViewOption = ScoringViewOption.FIELD_VIEW;
		params.spreadSheetViewFirstColumnWidthPercent = 30;
		params.blocksScoredLast = new int[] { 2 };

		// Without plot 11 the first group is [-,12], so the visit starts at its second slot.
		PlotVisitListInfo info = new PlotVisitListInfo(create(trial3x4(), plots3x4(11), params));

		assertEquals(42, info.trialId);
		assertSame(params.visitOrder, info.visitOrder);
		assertEquals(PlotsPerGroup.TWO, info.plotsPerGroup);
		// leftHandedMode in the params is stored as leftHandedLayout in the info.
		assertTrue(info.leftHandedLayout && info.lockScoredTraits && info.useWhiteBackground && info.showWhenTraitScoredLast);
		assertEquals(FieldZoom.LARGE, info.fieldZoom);
		assertEquals(OpacityChoice.TRANSPARENT, info.opacityChoice);
		assertEquals(GradientChoice.MAGENTA_GREENISHYELLOW_CYAN, info.gradientChoice);
		assertEquals(SearchSelection.BARCODE, info.searchSelection);
		assertEquals(new Date(1000), info.showScoresOnOrAfter);
		// Lists of trait instance ids in the params become sets in the info.
		assertEquals(Collections.singleton(7), info.fieldViewTraitInstanceOptionIds);
		assertEquals(Collections.singleton(8), info.plotInfoTraitInstanceIds);
		assertTrue(info.tagBundleIds.isEmpty());
		// Tags, plot attributes and inactive trait instances are kept only by their ids: 5, 6 and
		// 9.
		assertEquals(Collections.singleton(5), info.tagIdsAvailableToUse);
		assertEquals(Collections.singleton(6), info.plotAttributeIdsSelected);
		assertEquals(Collections.singleton(9), info.inactiveTraitInstanceIds);
		assertEquals(3, info.sampleIdLastScored);
		assertEquals(SpreadSheetViewColumnColorGradient.SEAGREEN_SKYBLUE_ALICEBLUE, info.colorGradientForSpreadSheetView);
		assertEquals(SpreadSheetViewResourceCellSize.LARGE, info.spreadSheetViewCellSize);
		assertEquals(SpreadSheetViewZoom.MEDIUM, info.spreadSheetViewZoom);
		assertEquals(ScoringViewOption.FIELD_VIEW, info.scoringViewOption);
		assertEquals(30, info.spreadSheetViewFirstColumnWidthPercent);
		// The info holds the same array object, not a copy.
		assertSame(params.blocksScoredLast, info.blocksScoredLast);
		assertEquals(0, info.plotVisitPosition.groupIndex);
		assertEquals(1, info.plotVisitPosition.plotIndex);
		// lastScoredPlotId is the current plot's id, 12, the plot in slot 1 of group 0.
		assertEquals(12, info.lastScoredPlotId);
		// The selected attribute is kept by id in plotAttributeIdsSelected, and no names are
		// recorded for plot info.
		assertTrue(info.plotInfoPlotAttributeNames.isEmpty());
	}
}
