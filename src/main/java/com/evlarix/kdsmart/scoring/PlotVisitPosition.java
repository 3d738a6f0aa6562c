package com.evlarix.kdsmart.scoring;

/**
 * Where a visit stands: the index of the group in visiting order and the slot of the plot in
 * that group. It is saved in a PlotVisitListInfo.
 */
public class PlotVisitPosition {

	public final int groupIndex;
	public final int plotIndex;

	public PlotVisitPosition(int groupIndex, int plotIndex) {
		this.groupIndex = groupIndex;
		this.plotIndex = plotIndex;
	}
}
