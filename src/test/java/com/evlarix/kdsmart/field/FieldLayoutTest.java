package com.evlarix.kdsmart.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialLayout;
import com.evlarix.kdsmart.scoring.IntRange;
import com.evlarix.util.Either;
import com.google.gson.Gson;

public class FieldLayoutTest {

	/** A plot as a work package carries it: the id comes from JSON, since Plot has no id setter. */
	private static Plot plot(int plotId, int column, int row, int block) {
		Plot p = new Gson().fromJson("{plotId:" + plotId + "}", Plot.class);
		p.setUserPlotId(plotId);
		p.setPlotColumn(column);
		p.setPlotRow(row);
		p.setPlotBlock(block);
		return p;
	}

	private static IntRange range(int min, int max) {
		IntRange r = new IntRange();
		r.add(min);
		r.add(max);
		return r;
	}

	private static Trial trial(String layout, PlotIdentSummary pis) {
		Trial t = new Trial();
		t.setTrialName("T");
		t.setTrialLayout(TrialLayout.deserialise(layout));
		t.setPlotIdentSummary(pis);
		return t;
	}

	/** Rows from the top, cells from the left, "." for an empty cell. */
	private static String picture(FieldLayout<?> layout) {
		StringBuilder sb = new StringBuilder();
		for (int y = 0; y < layout.ysize; ++y) {
			sb.append(y > 0 ? " / " : "");
			for (int x = 0; x < layout.xsize; ++x) {
				Object cell = layout.cells[y][x];
				sb.append(x > 0 ? " " : "").append(cell == null ? "."
						: cell instanceof Plot ? String.valueOf(((Plot) cell).getPlotId()) : cell);
			}
		}
		return sb.toString();
	}

	private static FieldLayout<Plot> layout(Trial trial, List<Plot> plots) {
		Either<IOException,FieldLayout<Plot>> either = FieldLayoutUtil.createFieldLayout(trial, plots, null);
		assertTrue(String.valueOf(either.left()), either.isRight());
		return either.right();
	}

	@Test
	public void columnsAndRowsStartAtTheLayoutsOriginCorner() {
		// Columns 2..4, rows 5..6, no plot at (3,6); plot id = 10 * column + row.
		String[][] cases = {
				{ "UPPER_LEFT",  "25 35 45 / 26 . 46" },
				{ "LOWER_LEFT",  "26 . 46 / 25 35 45" },
				{ "UPPER_RIGHT", "45 35 25 / 46 . 26" },
				{ "LOWER_RIGHT", "46 . 26 / 45 35 25" },
		};
		for (String[] c : cases) {
			List<Plot> plots = new ArrayList<>();
			for (int col = 2; col <= 4; ++col) {
				for (int row = 5; row <= 6; ++row) {
					if (col != 3 || row != 6) {
						plots.add(plot(10 * col + row, col, row, Plot.NO_PLOT_BLOCK));
					}
				}
			}
			Trial trial = trial(c[0] + "/VERTICAL/ONE_WAY/0/1/LOWER_LEFT",
					PlotIdentSummary.createForXY(range(25, 46), range(2, 4), range(5, 6)));
			FieldLayout<Plot> layout = layout(trial, plots);
			assertEquals(c[0], c[1], picture(layout));
			assertNull(c[0], layout.warning);
		}
	}

	@Test
	public void plotIdsAndBlocksFillRunsFromTheOriginCorner() {
		// layout, first and last id, expected picture, whether the run length fell back.
		Object[][] cases = {
				{ "LOWER_LEFT/HORIZONTAL/TWO_WAY/4/1/LOWER_LEFT", 1, 10, "9 10 . . / 8 7 6 5 / 1 2 3 4", false },
				{ "UPPER_RIGHT/VERTICAL/ONE_WAY/3/1/LOWER_LEFT", 1, 7, "7 4 1 / . 5 2 / . 6 3", false },
				{ "UPPER_LEFT/VERTICAL/TWO_WAY/3/1/LOWER_LEFT", 1, 8, "1 6 7 / 2 5 8 / 3 4 .", false },
				{ "LOWER_RIGHT/HORIZONTAL/ONE_WAY/3/11/LOWER_LEFT", 11, 15, ". 15 14 / 13 12 11", false },
				// Run length 0: floor(sqrt(5)) = 2 columns (HORIZONTAL) or rows (VERTICAL).
				{ "LOWER_LEFT/HORIZONTAL/ONE_WAY/0/1/LOWER_LEFT", 1, 5, "5 . / 3 4 / 1 2", true },
				{ "UPPER_LEFT/VERTICAL/TWO_WAY/0/1/LOWER_LEFT", 1, 5, "1 4 5 / 2 3 .", true },
		};
		for (Object[] c : cases) {
			String layoutText = (String) c[0];
			int first = (Integer) c[1];
			int last = (Integer) c[2];
			// The same ids laid out once as plot ids and once as blocks of one plot each.
			for (boolean blocks : new boolean[] { false, true }) {
				List<Plot> plots = new ArrayList<>();
				for (int id = first; id <= last; ++id) {
					plots.add(plot(id, 1, 1, id));
				}
				PlotIdentSummary pis = blocks
						? PlotIdentSummary.createForBlock(range(first, last), range(first, last))
						: PlotIdentSummary.createForXY(range(first, last), null, null);
				FieldLayout<Plot> layout = layout(trial(layoutText, pis), plots);
				String what = layoutText + (blocks ? " blocks" : " plot ids");
				assertEquals(what, c[3], picture(layout));
				assertEquals(what, c[4], layout.warning != null);
			}
		}
	}

	@Test
	public void blocksAreShiftedPastTheBlocksLeftOfAndBelowThem() {
		// Block grid (run length 2, two way from lower left): 1 and 2 along the bottom, 3 above 2.
		// Block 1 is 3 columns wide, block 2 one column by 2 rows, block 3 two columns wide. Each
		// block's own row 1 is at its top (plotBlockOrigin UPPER_LEFT).
		TrialLayout layout = TrialLayout.deserialise("LOWER_LEFT/HORIZONTAL/TWO_WAY/2/1/UPPER_LEFT");
		PlotIdentSummary pis = PlotIdentSummary.createForBlock(range(101, 302), range(1, 3));

		for (boolean all : new boolean[] { true, false }) {
			List<Plot> plots = Arrays.asList(
					plot(101, 1, 1, 1), plot(102, 2, 1, 1), plot(103, 3, 1, 1),
					plot(201, 1, 1, 2), plot(202, 1, 2, 2),
					plot(301, 1, 1, 3), plot(302, 2, 1, 3));
			Map<Integer,Plot> plotById = new HashMap<>(Collections.singletonMap(999, plots.get(0)));
			FieldLayout<Integer> result = new PlotBlockFieldLayoutProcessor().layoutField(
					pis, new HashSet<>(all ? Arrays.asList(1, 2, 3) : Arrays.asList(1, 2)),
					layout, plots, plotById);

			Plot p201 = plots.get(3);
			assertEquals(4, p201.getFieldColumn());
			assertEquals(2, p201.getFieldRow());
			assertEquals(new HashSet<>(Arrays.asList(101, 102, 103, 201, 202, 301, 302)), plotById.keySet());
			if (all) {
				assertEquals(". . . 301 302 / . . . 201 . / 101 102 103 202 .", picture(result));
				assertEquals(5, plots.get(6).getFieldColumn());
				assertEquals(3, plots.get(6).getFieldRow());
			}
			else {
				// Block 3 is left out: its plots get -1 and the field shrinks to blocks 1 and 2.
				assertEquals(". . . 201 / 101 102 103 202", picture(result));
				assertEquals(-1, plots.get(6).getFieldColumn());
				assertEquals(-1, plots.get(6).getFieldRow());
			}
		}
	}

	@Test
	public void emptyPlotListsAndUnusablePlotIdentificationsAreHandled() {
		String ll = "LOWER_LEFT/VERTICAL/ONE_WAY/0/1/LOWER_LEFT";
		FieldLayout<Plot> empty = layout(trial(ll,
				PlotIdentSummary.createForXY(range(1, 4), range(1, 2), range(1, 2))), new ArrayList<Plot>());
		assertEquals(0, empty.xsize);
		assertEquals(0, empty.ysize);

		List<Plot> outside = Arrays.asList(plot(1, 1, 1, Plot.NO_PLOT_BLOCK), plot(2, 3, 1, Plot.NO_PLOT_BLOCK));
		PlotIdentSummary[] unusable = {
				PlotIdentSummary.createForXY(range(1, 2), range(1, 2), range(1, 1)), // column 3 lies outside
				new PlotIdentSummary(),                                              // nothing identifies a plot
				PlotIdentSummary.createForBlock(range(1, 2), null),                  // blocks without a range
		};
		for (PlotIdentSummary pis : unusable) {
			Either<IOException,FieldLayout<Plot>> either = FieldLayoutUtil.createFieldLayout(trial(ll, pis), outside, null);
			assertTrue(PlotIdentSummary.serialise(pis), either.isLeft());
		}
	}
}
