package com.evlarix.kdsmart.db.entities;

import com.evlarix.kdsmart.scoring.IntRange;

/**
 * The ranges of user plot id, column, row and block found in a trial's plots, which tell how its
 * plots are identified. A summary is built either from X/Y or from blocks.
 * <p>
 * The field names are part of the work-package JSON. A null range counts as empty.
 */
public class PlotIdentSummary {

	private static final String SEPARATOR = ",";
	private static final String RANGE_SEPARATOR = "..";

	private static final String PLOT_PREFIX = "P";
	private static final String X_PREFIX = "X";
	private static final String Y_PREFIX = "Y";
	/**
	 * Older block summaries began with a plain "B"; BlockTrialChecker tells them from these by the
	 * "BR".
	 */
	private static final String BLOCK_PREFIX = "BR";

	/**
	 * Upper bound on the length of the serialised form: every part present, with both bounds as
	 * wide as an int can print.
	 */
	public static final int MAX_SERIALISATION_LENGTH;

	static {
		int rangeMaxLength = 2 * String.valueOf(Integer.MIN_VALUE).length() + RANGE_SEPARATOR.length();
		MAX_SERIALISATION_LENGTH = PLOT_PREFIX.length() + X_PREFIX.length() + Y_PREFIX.length() + BLOCK_PREFIX.length()
				+ 4 * rangeMaxLength + 3 * SEPARATOR.length();
	}

	public IntRange plotIdentRange = new IntRange();
	public IntRange xColumnRange = new IntRange();
	public IntRange yRowRange = new IntRange();
	public IntRange blockRange = new IntRange();

	private boolean isUsedForBlocks;

	public PlotIdentSummary() {
	}

	/**
	 * The ranges are kept as given, not copied.
	 */
	public static PlotIdentSummary createForXY(IntRange plotIdRange, IntRange xRange, IntRange yRange) {
		PlotIdentSummary result = new PlotIdentSummary();
		result.plotIdentRange = orEmpty(plotIdRange);
		result.xColumnRange = orEmpty(xRange);
		result.yRowRange = orEmpty(yRange);
		return result;
	}

	/**
	 * The ranges are kept as given, not copied.
	 */
	public static PlotIdentSummary createForBlock(IntRange plotIdRange, IntRange blockRange) {
		PlotIdentSummary result = new PlotIdentSummary();
		result.plotIdentRange = orEmpty(plotIdRange);
		result.blockRange = orEmpty(blockRange);
		result.isUsedForBlocks = true;
		return result;
	}

	private static IntRange orEmpty(IntRange range) {
		return range == null ? new IntRange() : range;
	}

	private static boolean isSet(IntRange range) {
		return range != null && ! range.isEmpty();
	}

	public boolean hasPlot() {
		return isSet(plotIdentRange);
	}

	public boolean hasX() {
		return isSet(xColumnRange);
	}

	public boolean hasY() {
		return isSet(yRowRange);
	}

	public boolean hasXandY() {
		return hasX() && hasY();
	}

	/**
	 * True for a summary made by createForBlock.
	 */
	public boolean getIsUsedForBlocks() {
		return isUsedForBlocks;
	}

	/**
	 * Writes the parts that are set, each as its prefix and "min..max", joined by ",", e.g.
	 * "P1..100,X1..10,Y1..10". A block summary always ends with its "BR" part, which is just "BR"
	 * when the block range is empty: "P1..100,BR1..4". An empty summary gives "".
	 */
	public static String serialise(PlotIdentSummary pis) {
		StringBuilder sb = new StringBuilder();
		appendPart(sb, PLOT_PREFIX, pis.plotIdentRange);
		appendPart(sb, X_PREFIX, pis.xColumnRange);
		appendPart(sb, Y_PREFIX, pis.yRowRange);
		if (pis.isUsedForBlocks || isSet(pis.blockRange)) {
			if (sb.length() > 0) {
				sb.append(SEPARATOR);
			}
			sb.append(BLOCK_PREFIX);
			if (isSet(pis.blockRange)) {
				sb.append(pis.blockRange.getMinimum()).append(RANGE_SEPARATOR).append(pis.blockRange.getMaximum());
			}
		}
		return sb.toString();
	}

	private static void appendPart(StringBuilder sb, String prefix, IntRange range) {
		if (isSet(range)) {
			if (sb.length() > 0) {
				sb.append(SEPARATOR);
			}
			sb.append(prefix).append(range.getMinimum()).append(RANGE_SEPARATOR).append(range.getMaximum());
		}
	}

	/**
	 * Reads what serialise writes; a "BR" part makes it a block summary. Null or empty text gives
	 * an empty summary. Unknown parts, such as the plain "B" of older block summaries, are skipped
	 * and a range that cannot be read is left empty.
	 */
	public static PlotIdentSummary deserialise(String input) {
		PlotIdentSummary result = new PlotIdentSummary();
		if (input == null || input.trim().isEmpty()) {
			return result;
		}
		for (String part : input.trim().split(SEPARATOR)) {
			part = part.trim();
			if (part.startsWith(BLOCK_PREFIX)) {
				result.isUsedForBlocks = true;
				result.blockRange = parseRange(part.substring(BLOCK_PREFIX.length()));
			}
			else if (part.startsWith(PLOT_PREFIX)) {
				result.plotIdentRange = parseRange(part.substring(PLOT_PREFIX.length()));
			}
			else if (part.startsWith(X_PREFIX)) {
				result.xColumnRange = parseRange(part.substring(X_PREFIX.length()));
			}
			else if (part.startsWith(Y_PREFIX)) {
				result.yRowRange = parseRange(part.substring(Y_PREFIX.length()));
			}
		}
		return result;
	}

	/**
	 * "3..9" gives 3..9; anything else gives an empty range.
	 */
	private static IntRange parseRange(String text) {
		IntRange result = new IntRange();
		int pos = text.indexOf(RANGE_SEPARATOR);
		if (pos > 0) {
			try {
				int min = Integer.parseInt(text.substring(0, pos).trim());
				int max = Integer.parseInt(text.substring(pos + RANGE_SEPARATOR.length()).trim());
				result.add(min);
				result.add(max);
			}
			catch (NumberFormatException e) {
				// Left empty
			}
		}
		return result;
	}
}
