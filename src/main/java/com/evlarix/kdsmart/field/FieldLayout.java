package com.evlarix.kdsmart.field;

import com.evlarix.util.LayoutQuadruple;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A grid of cells, indexed cells[y][x] from 0. y = 0 is the top row and x = 0 the left column.
 * An empty cell holds null.
 * <p>
 * The cells are a real T[][] made from the cell class, because typed references to this field
 * are cast to it, e.g. {@code Integer[][] cells = layout.cells}.
 */
public class FieldLayout<T> {

	public final LayoutQuadruple layoutQuadruple;
	/**
	 * Number of columns.
	 */
	public final int xsize;
	/**
	 * Number of rows.
	 */
	public final int ysize;
	public final T[][] cells;
	/**
	 * Null unless building the layout had to fall back from the requested settings, e.g. from a
	 * run length of zero.
	 */
	public String warning;

	@SuppressWarnings("unchecked")
	public FieldLayout(Class<T> cellClass, LayoutQuadruple layoutQuadruple, int xsize, int ysize) {
		this.layoutQuadruple = layoutQuadruple;
		this.xsize = xsize;
		this.ysize = ysize;
		this.cells = (T[][]) Array.newInstance(cellClass, ysize, xsize);
	}

	public void store_xy(T value, int x, int y) {
		cells[y][x] = value;
	}

	/**
	 * 0 to xsize-1, left to right.
	 */
	public int[] xIncreasing() {
		return increasing(xsize);
	}

	/**
	 * xsize-1 down to 0, right to left.
	 */
	public int[] xDecreasing() {
		return decreasing(xsize);
	}

	/**
	 * 0 to ysize-1, top to bottom.
	 */
	public int[] yIncreasing() {
		return increasing(ysize);
	}

	/**
	 * ysize-1 down to 0, bottom to top.
	 */
	public int[] yDecreasing() {
		return decreasing(ysize);
	}

	/**
	 * Columns from the left cut into consecutive clumps of at most plotsPerGroup; see
	 * {@link #clumps(int[], int, boolean, int)} for the order inside each clump.
	 */
	public List<List<Integer>> xClumpsIncreasing(int plotsPerGroup, boolean serpentine, int parity) {
		return clumps(xIncreasing(), plotsPerGroup, serpentine, parity);
	}

	public List<List<Integer>> xClumpsDecreasing(int plotsPerGroup, boolean serpentine, int parity) {
		return clumps(xDecreasing(), plotsPerGroup, serpentine, parity);
	}

	public List<List<Integer>> yClumpsIncreasing(int plotsPerGroup, boolean serpentine, int parity) {
		return clumps(yIncreasing(), plotsPerGroup, serpentine, parity);
	}

	public List<List<Integer>> yClumpsDecreasing(int plotsPerGroup, boolean serpentine, int parity) {
		return clumps(yDecreasing(), plotsPerGroup, serpentine, parity);
	}

	private static int[] increasing(int size) {
		int[] result = new int[size];
		for (int i = 0; i < size; ++i) {
			result[i] = i;
		}
		return result;
	}

	private static int[] decreasing(int size) {
		int[] result = new int[size];
		for (int i = 0; i < size; ++i) {
			result[i] = size - 1 - i;
		}
		return result;
	}

	/**
	 * Cuts the indexes, in the given order, into clumps of at most size; the last may be shorter.
	 * Each clump is one run of the walk. Clump i is reversed inside when its parity (i % 2 for a
	 * serpentine walk, always 0 for a one-way walk, whose runs all head the same way) equals the
	 * parity argument. The walkers pass the parity that makes the plots of each group read from
	 * the walker's left to its right on every run. Example: columns 0..4, size 2, serpentine,
	 * parity 0 give [1,0], [2,3], [4].
	 */
	private static List<List<Integer>> clumps(int[] indexes, int size, boolean serpentine, int parity) {
		List<List<Integer>> result = new ArrayList<>();
		for (int start = 0; start < indexes.length; start += size) {
			List<Integer> clump = new ArrayList<>();
			for (int i = start; i < indexes.length && i < start + size; ++i) {
				clump.add(indexes[i]);
			}
			int clumpParity = serpentine ? result.size() % 2 : 0;
			if (clumpParity == parity) {
				Collections.reverse(clump);
			}
			result.add(clump);
		}
		return result;
	}
}
