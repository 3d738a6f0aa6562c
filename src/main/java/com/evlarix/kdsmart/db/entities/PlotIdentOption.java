package com.evlarix.kdsmart.db.entities;

/**
 * Which plot values identify a plot to the user, and in which order: P for the user plot id, X for
 * the column, Y for the row and B for the block. It is stored by name.
 */
public enum PlotIdentOption {
	NO_X_Y_OR_PLOT_ID(""),
	PLOT_ID("P"),
	PLOT_ID_THEN_X("PX"),
	PLOT_ID_THEN_Y("PY"),
	PLOT_ID_THEN_XY("PXY"),
	PLOT_ID_THEN_YX("PYX"),
	X_THEN_Y("XY"),
	Y_THEN_X("YX"),
	BLOCK_XY("XYB"),
	BLOCK_BXY("BXY"),
	BLOCK_YX("YXB"),
	BLOCK_BYX("BYX"),
	;

	/**
	 * An alias, not a constant: its name() is "Y_THEN_X", which Trial and TrialBundle use as the
	 * column default.
	 */
	public static final PlotIdentOption DEFAULT_IF_NULL = Y_THEN_X;

	private final String parts;

	PlotIdentOption(String parts) {
		this.parts = parts;
	}

	/**
	 * Picks the option from what the summary holds: blocks, else the user plot id, column and row
	 * that are present, the row before the column as in DEFAULT_IF_NULL. A column or row alone
	 * does not identify a plot, nor does a null summary: both give NO_X_Y_OR_PLOT_ID.
	 */
	public static PlotIdentOption create(PlotIdentSummary summary) {
		if (summary == null) {
			return NO_X_Y_OR_PLOT_ID;
		}
		if (summary.getIsUsedForBlocks()) {
			return BLOCK_BYX;
		}
		boolean p = summary.hasPlot();
		if (summary.hasXandY()) {
			return p ? PLOT_ID_THEN_YX : Y_THEN_X;
		}
		if (! p) {
			return NO_X_Y_OR_PLOT_ID;
		}
		if (summary.hasX()) {
			return PLOT_ID_THEN_X;
		}
		return summary.hasY() ? PLOT_ID_THEN_Y : PLOT_ID;
	}

	/**
	 * True for the four BLOCK_ options.
	 */
	public boolean isUsingPlotBlock() {
		return parts.indexOf('B') >= 0;
	}

	/**
	 * The plot's identifying values in this option's order, e.g. "12/5/3" for PLOT_ID_THEN_YX.
	 * A missing user plot id shows as "-".
	 */
	public String createPlotIdentString(Plot plot, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length(); ++i) {
			if (i > 0) {
				sb.append(separator);
			}
			switch (parts.charAt(i)) {
			case 'P':
				Integer userPlotId = plot.getUserPlotId();
				sb.append(userPlotId == null ? "-" : userPlotId.toString());
				break;
			case 'X':
				sb.append(plot.getPlotColumn());
				break;
			case 'Y':
				sb.append(plot.getPlotRow());
				break;
			case 'B':
				sb.append(plot.getPlotBlock());
				break;
			}
		}
		return sb.toString();
	}
}
