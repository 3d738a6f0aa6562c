package com.evlarix.kdsmart.scoring;

import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.util.XYPos;

/**
 * Adjacent plots scored together. The array has one slot per plot of the group size and holds
 * null for an empty cell or where the clump of columns or rows was shorter; at least one slot
 * holds a plot.
 * <p>
 * Equality is identity, so distinct groups never collide as map keys.
 */
public class PlotVisitGroup {

	/**
	 * The run index and the position along the run, not a field column and row.
	 */
	public final XYPos groupXY;
	public final Plot[] plots;
	public final WalkSegment walkSegment;

	private int groupIndex;

	public PlotVisitGroup(XYPos groupXY, Plot[] plots, WalkSegment walkSegment) {
		this.groupXY = groupXY;
		this.plots = plots;
		this.walkSegment = walkSegment;
	}

	/**
	 * The position of this group in the visiting order, counted from 0.
	 */
	public int getGroupIndex() {
		return groupIndex;
	}

	public void setGroupIndex(int groupIndex) {
		this.groupIndex = groupIndex;
	}
}
