package com.evlarix.kdsmart.scoring;

import com.evlarix.util.UpDownLeftRight;

/**
 * One run of the walk over the field: its index among the runs, the heading on the screen and
 * whether its groups are visited in or against the order they were produced.
 */
public class WalkSegment {

	public final int runKey;
	public final UpDownLeftRight heading;
	public final GroupPlotDirection groupPlotDirection;

	public WalkSegment(int runKey, UpDownLeftRight heading, GroupPlotDirection groupPlotDirection) {
		this.runKey = runKey;
		this.heading = heading;
		this.groupPlotDirection = groupPlotDirection;
	}
}
