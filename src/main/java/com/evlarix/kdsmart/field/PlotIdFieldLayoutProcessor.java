package com.evlarix.kdsmart.field;

import com.evlarix.kdsmart.db.entities.TrialLayout;
import com.evlarix.kdsmart.scoring.IntRange;
import com.evlarix.util.LayoutQuadruple;
import com.evlarix.util.Orientation;
import com.evlarix.util.Origin;
import com.evlarix.util.Traversal;

/**
 * Lays out plot ids in runs, for trials that identify plots by id alone. Runs are rows for
 * HORIZONTAL and columns otherwise; the first run starts at the layout's origin corner, and a
 * TWO_WAY layout turns back at the end of every run.
 */
public class PlotIdFieldLayoutProcessor {

	/**
	 * Which of a run's two orders is used. EVEN gives the order of a one-way run from the same
	 * corner and ODD the opposite one; a two-way layout switches after every completed run.
	 */
	public enum EvenOdd {
		EVEN,
		ODD
		;

		public EvenOdd other() {
			return this == EVEN ? ODD : EVEN;
		}

		/**
		 * EVEN gives range.forward() and ODD range.reverse().
		 */
		public Iterable<Integer> forward(IntRange range) {
			return this == EVEN ? range.forward() : range.reverse();
		}

		/**
		 * EVEN gives range.reverse() and ODD range.forward().
		 */
		public Iterable<Integer> reverse(IntRange range) {
			return this == EVEN ? range.reverse() : range.forward();
		}
	}

	public PlotIdFieldLayoutProcessor() {

	}

	/**
	 * Places the ids from the layout's origin id up to the highest id in plotIdRange. For
	 * HORIZONTAL the run length is the number of columns, otherwise the number of rows, and the
	 * other side is the id count divided by it, rounded up. A run length of zero or less falls
	 * back to the floor of the square root of the id count and sets the layout's warning.
	 * Example: ids 1..10, LOWER_LEFT, HORIZONTAL, TWO_WAY, run length 4 give 4 columns and 3
	 * rows: 1,2,3,4 along the bottom row left to right, 5..8 right to left above it, and 9,10 at
	 * the left of the top row.
	 */
	public FieldLayout<Integer> layoutField(IntRange plotIdRange, TrialLayout layout) {

		Origin origin = layout.getOrigin();
		Orientation orientation = layout.getOrientation();
		Traversal traversal = layout.getTraversal();

		int firstId = layout.getOriginPlotOrBlockId();
		int lastId = plotIdRange.getMaximum();
		int idCount = plotIdRange.getRangeSize();

		String warning = null;
		int runLength = layout.getRunLength();
		if (runLength <= 0) {
			int fallback = (int) Math.sqrt(idCount);
			warning = "using " + fallback + " instead of runLength=" + runLength;
			runLength = fallback;
		}
		int runCount = runLength <= 0 ? 0 : (int) Math.ceil((idCount + 0.0) / runLength);

		boolean horizontal = Orientation.HORIZONTAL == orientation;
		int nx = horizontal ? runLength : runCount;
		int ny = horizontal ? runCount : runLength;

		LayoutQuadruple layoutQuadruple = new LayoutQuadruple(origin, orientation, traversal,
				layout.getPlotBlockOrigin());
		FieldLayout<Integer> fieldLayout = new FieldLayout<>(Integer.class, layoutQuadruple, nx, ny);
		fieldLayout.warning = warning;

		IntRange runs = new IntRange();
		IntRange along = new IntRange();
		if (runCount > 0) {
			runs.add(0);
			runs.add(runCount - 1);
			along.add(0);
			along.add(runLength - 1);
		}
		// Runs are rows, taken from the top or bottom, or columns, taken from the left or right.
		// Along a run, an EVEN run starts at the origin's side.
		boolean runsForward = horizontal ? origin.isTopEdge() : origin.isLeftEdge();
		boolean alongForward = horizontal ? origin.isLeftEdge() : origin.isTopEdge();

		EvenOdd evenOdd = EvenOdd.EVEN;
		int plotId = firstId;
		for (Integer run : runsForward ? runs.forward() : runs.reverse()) {
			for (Integer pos : alongForward ? evenOdd.forward(along) : evenOdd.reverse(along)) {
				if (plotId > lastId) {
					return fieldLayout;
				}
				if (horizontal) {
					fieldLayout.store_xy(plotId, pos, run);
				}
				else {
					fieldLayout.store_xy(plotId, run, pos);
				}
				++plotId;
			}
			if (Traversal.TWO_WAY == traversal) {
				evenOdd = evenOdd.other();
			}
		}
		return fieldLayout;
	}
}
