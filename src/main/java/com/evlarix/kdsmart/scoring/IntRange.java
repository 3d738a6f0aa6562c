package com.evlarix.kdsmart.scoring;

import java.util.ArrayList;
import java.util.List;

/**
 * The smallest and largest of the ints added so far. It is empty until the first add.
 * <p>
 * It is kept inside PlotIdentSummary and written out with it, so only the two bounds are
 * persisted; an empty range has neither. The name is only a label for debugging output.
 */
public class IntRange {

	private transient String name;

	private Integer minimum;
	private Integer maximum;

	public IntRange() {
	}

	public IntRange(String name) {
		this.name = name;
	}

	/**
	 * Widens the range to include v.
	 */
	public void add(int v) {
		if (minimum == null || v < minimum) {
			minimum = v;
		}
		if (maximum == null || v > maximum) {
			maximum = v;
		}
	}

	public boolean isEmpty() {
		return minimum == null;
	}

	/**
	 * Returns 0 for an empty range.
	 */
	public int getMinimum() {
		return minimum == null ? 0 : minimum;
	}

	/**
	 * Returns 0 for an empty range, so taking the larger of it and a running maximum of sizes
	 * leaves that maximum unchanged.
	 */
	public int getMaximum() {
		return maximum == null ? 0 : maximum;
	}

	/**
	 * The count of ints from the minimum to the maximum inclusive: 1..100 gives 100. An empty
	 * range gives 0.
	 */
	public int getRangeSize() {
		return isEmpty() ? 0 : maximum - minimum + 1;
	}

	/**
	 * Every int from the minimum up to the maximum; nothing for an empty range.
	 */
	public Iterable<Integer> forward() {
		List<Integer> result = new ArrayList<>();
		if (! isEmpty()) {
			for (int i = minimum; i <= maximum; ++i) {
				result.add(i);
			}
		}
		return result;
	}

	/**
	 * Every int from the maximum down to the minimum; nothing for an empty range.
	 */
	public Iterable<Integer> reverse() {
		List<Integer> result = new ArrayList<>();
		if (! isEmpty()) {
			for (int i = maximum; i >= minimum; --i) {
				result.add(i);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		String bounds = isEmpty() ? "empty" : (minimum + ".." + maximum);
		return name == null ? bounds : (name + "=" + bounds);
	}
}
