package com.evlarix.kdsmart.db.entities;

/**
 * The column and row of one plot, without the rest of the plot.
 */
public class PlotPosition {

	private final int plotColumn;
	private final int plotRow;

	public PlotPosition(int plotColumn, int plotRow) {
		this.plotColumn = plotColumn;
		this.plotRow = plotRow;
	}

	public int getPlotColumn() {
		return plotColumn;
	}

	public int getPlotRow() {
		return plotRow;
	}
}
