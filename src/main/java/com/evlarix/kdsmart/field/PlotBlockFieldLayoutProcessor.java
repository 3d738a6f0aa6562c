/*
 * Lays out trial plots that are grouped into blocks, producing a grid of plot ids for the whole
 * field. The block numbers are first placed on a grid of their own, following the layout's origin,
 * orientation, run length and traversal. Next, each block's plots are laid out from their own
 * column and row and renumbered from 1, and the results are written onto the Plot objects. Each
 * block is then shifted by the widths of the grid columns to its left and the heights of the grid
 * rows below it. A final XYFieldLayoutProcessor pass turns the shifted positions into the returned
 * layout, so the per-block renumbering has to finish before the shifting starts.
 */
package com.evlarix.kdsmart.field;

import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.db.entities.TrialLayout;
import com.evlarix.kdsmart.scoring.IntRange;
import com.evlarix.util.LayoutQuadruple;
import com.evlarix.util.Orientation;
import com.evlarix.util.Origin;
import com.evlarix.util.Pair;
import com.evlarix.util.Traversal;
import com.evlarix.util.XYPos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has no instance state; all working data travels through method arguments and the Plot objects
 * that the methods update in place.
 */
public class PlotBlockFieldLayoutProcessor {
	
	/**
	 * Set when the system property of this name is "true"; it only switches on the block-placement
	 * trace printed to standard output.
	 */
	private static boolean DEBUG = Boolean.getBoolean("PlotBlockFieldLayoutProcessor.DEBUG");

	public PlotBlockFieldLayoutProcessor() {
		
	}
	
	
	/**
	 * Mutates every plot: its field column and row end up as whole-field positions, or -1/-1 if
	 * its block is not in onlyPlotTheseBlockNos. That set must be non-null whenever a block with
	 * plots occupies a grid cell, because contains is called on it. plotById is cleared and
	 * refilled from plots.
	 */
	public FieldLayout<Integer> layoutField(
			PlotIdentSummary pisIn,
			Set<Integer> onlyPlotTheseBlockNos,
			TrialLayout layout,
			final Collection<Plot> plots,
			Map<Integer,Plot> plotById) {
		
		final Origin plotBlockOrigin = layout.getPlotBlockOrigin();
		final Origin layoutOrigin = layout.getOrigin();
		Orientation blockOrientation = layout.getOrientation();
		Traversal blockTraversal = layout.getTraversal();

		IntRange blockRange = pisIn.blockRange;

		// The block grid depends only on the layout and the block range, not on the plots, so it
		// can be built before any plot is touched.
		FieldLayout<Integer> blockLayout = getBlockLayout(layout, blockRange);
		// This must run before the loop below, which looks each plot up in plotById by the id that
		// the per-block layout returns.
		Map<Integer,List<Plot>> listOfPlotsByBlockNumber = getPlotsByBlockNumberAndFillMap(plots, plotById);
		
		// Holds each plot's 1-based column and row inside its own block. Later steps read it to
		// measure block widths and heights, and they never change it.
		Map<Integer,Pair<Integer,Integer>> oldPairXYByPlotId = new HashMap<>();
		
		for (Integer blockNumber : listOfPlotsByBlockNumber.keySet() ) {

			IntRange xBRangeForThisBlock = new IntRange();
			IntRange yBRangeForThisBlock = new IntRange();
			Map<XYPos,Integer> plotIdByXypos = new HashMap<>();

			// Uses the plots' own plot column and row, not field positions, so each block is sized
			// and laid out independently of the others.
			getRangeForBlock(xBRangeForThisBlock,yBRangeForThisBlock,plotIdByXypos,listOfPlotsByBlockNumber.get(blockNumber));
			PlotIdentSummary plotIdentSummary = PlotIdentSummary.createForXY(pisIn.plotIdentRange, xBRangeForThisBlock, yBRangeForThisBlock);

	        int xSize = xBRangeForThisBlock.getRangeSize();
	        int ySize = yBRangeForThisBlock.getRangeSize();
			XYFieldLayoutProcessor processorForOneBlock = new XYFieldLayoutProcessor();
			LayoutQuadruple fieldLayoutQuadruple = new LayoutQuadruple(layoutOrigin, blockOrientation, blockTraversal, plotBlockOrigin);
			// A null origin is passed here, unlike the LOWER_LEFT used in the final pass.
			FieldLayout<Integer> xYLayout = processorForOneBlock.layoutField(plotIdentSummary, null, fieldLayoutQuadruple, plotIdByXypos);
			
			Integer[][] cells = xYLayout.cells;
			
			// Renumber the block's plots so they start at column 1, row 1 (bottom row first).
			int newY = 1;
			// Walks the cell rows from the last array index to the first, so cells[ySize-1]
			// becomes row 1. With ySize 3: cells[2] gives row 1, cells[1] gives row 2, cells[0]
			// gives row 3. newY advances even for rows with no plots, which keeps empty rows in
			// place.
			for (int y = ySize; y > 0; --y) {
				for (int x = 0; x < xSize; ++x) {
					Integer plotId = cells[y-1][x];
					if (plotId != null) {
						Plot p = plotById.get(plotId);
						p.setFieldColumn(x+1);
						p.setFieldRow(newY);
						// The same pair goes onto the Plot and into the map. The Plot copy is
						// shifted later, while the map copy stays the per-block position that
						// offsets are measured from.
						oldPairXYByPlotId.put(p.getPlotId(), new Pair<>(x+1, newY));
					}
				}
				++newY;
			}
		}
		
		LayoutQuadruple layoutQuad = new LayoutQuadruple(layoutOrigin, blockOrientation, blockTraversal, plotBlockOrigin);
		// Turns the per-block positions into field positions and builds the final grid.
		FieldLayout<Integer> finalLayout = doPlotsForBlockLayout(
				layoutOrigin, 
				blockLayout,
				onlyPlotTheseBlockNos, 
				listOfPlotsByBlockNumber, 
				oldPairXYByPlotId, 
				pisIn.plotIdentRange,
				layoutQuad);

		return finalLayout;
		
	}


	/**
	 * Sizes the block grid from the run length, then fills it with block numbers from the layout's
	 * origin id up to the block range maximum. Only the fill pattern differs between one-way and
	 * two-way traversal.
	 */
	public FieldLayout<Integer> getBlockLayout(TrialLayout layout ,
			IntRange blockRange) {

		Origin plotBlockOrigin = layout.getPlotBlockOrigin();
		Origin layoutOrigin = layout.getOrigin();
		Orientation blockOrientation = layout.getOrientation();
		Traversal blockTraversal = layout.getTraversal();

		// Placement starts at the layout's origin id but stops at blockRange's maximum. The grid
		// size comes from blockRange's size.
		int firstBlockId = layout.getOriginPlotOrBlockId();
		int lastBlockNumber = blockRange.getMaximum();
		int blockCount = blockRange.getRangeSize();

		// Now calculate the layout dimensions for the block
		int nx=0, ny=0;
		String warning = null;
		int blockRunLength = layout.getRunLength();
		// The run length fixes the length of a line along the orientation, and the other side is
		// rounded up. For example, with 10 blocks and run length 0 horizontally, nx =
		// floor(sqrt(10)) = 3 and ny = ceil(10/3) = 4, and a warning is recorded. With 0 blocks
		// and no run length, nx is 0, and 0.0/0 is NaN, which casts to 0.
		if(Orientation.HORIZONTAL == blockOrientation) {
			nx = blockRunLength;
			if(nx <= 0) {
				nx = (int)Math.sqrt(blockCount);
				warning = "using "+nx+" instead of runLength="+blockRunLength;
			}
			ny = (int)Math.ceil((blockCount+0.0)/nx);
		}
		else {
			ny = blockRunLength;
			if(ny <= 0) {
				ny = (int)Math.sqrt(blockCount);
				warning = "using "+ny+" instead of runLength="+blockRunLength;
			}
			nx = (int)Math.ceil((blockCount+0.0)/ny);			
		}

		// Ranges from 1 to nx and from 1 to ny; the fill methods subtract the minimum of 1, so
		// cells are stored 0-based.
		IntRange xBlockRange = new IntRange("xBlockRange");
		xBlockRange.add(1);
		xBlockRange.add(nx);

		IntRange yBlockRange = new IntRange("yBlockRange");
		yBlockRange.add(1);
		yBlockRange.add(ny);

		LayoutQuadruple layoutQuadruple = new LayoutQuadruple(layoutOrigin, blockOrientation, blockTraversal, plotBlockOrigin);

		FieldLayout<Integer> blockFieldLayout = new FieldLayout<>(Integer.class, layoutQuadruple, nx, ny);
		blockFieldLayout.warning = warning;

		if (Traversal.ONE_WAY == blockTraversal) {
			prepareOneWayBlocks(layoutOrigin, blockOrientation, blockFieldLayout, firstBlockId, lastBlockNumber, xBlockRange, yBlockRange);
		} else { // TWO_WAY
			prepareTwoWayBlocks(layoutOrigin, blockOrientation, blockFieldLayout, firstBlockId, lastBlockNumber, xBlockRange, yBlockRange);
		}

		return blockFieldLayout;
	}


	/**
	 * Shifts every plot to its field position, then rebuilds the ranges and the position map from
	 * the shifted plots only.
	 */
	private FieldLayout<Integer> doPlotsForBlockLayout(
			Origin layoutOrigin,
			FieldLayout<Integer> blockFieldLayout,
			Set<Integer> onlyPlotTheseBlocks,
			Map<Integer,List<Plot>> listOfPlotsByBlockNumber,
			Map<Integer, Pair<Integer,Integer>> oldPairXYByPlotId,
			IntRange plotIdRange,
			LayoutQuadruple layoutQuad) {


		// This must come before the range collection, because it shifts positions in place and
		// marks plots from excluded blocks with -1, which the collection then skips.
		getCalculatedRangeForBlock(listOfPlotsByBlockNumber,oldPairXYByPlotId,layoutOrigin,onlyPlotTheseBlocks,blockFieldLayout);

		//recalculate indexes for all blocks after reordering blocks.
		IntRange xFieldRange = new IntRange();
		IntRange yFieldRange = new IntRange();
		Map<XYPos,Integer> plotIdByXyPos = new HashMap<>();
		getFinalRangesFilled(xFieldRange,yFieldRange,listOfPlotsByBlockNumber.values(),plotIdByXyPos);
		PlotIdentSummary plotIdentSummary = PlotIdentSummary.createForXY(plotIdRange, xFieldRange, yFieldRange);

		XYFieldLayoutProcessor processor = new XYFieldLayoutProcessor();

		// The origin is fixed to LOWER_LEFT here because the positions are already field-relative,
		// with row 1 taken from the highest cell-row index of each grid.
		FieldLayout<Integer> finalLayout = processor.layoutField(
				plotIdentSummary, 
				Origin.LOWER_LEFT, 
				layoutQuad, 
				plotIdByXyPos
				);


		return finalLayout;
	}


	/**
	 * Only plots whose field column and row are both above -1 are counted, so excluded blocks drop
	 * out. A null collection or list adds nothing. If two plots share a position, the later one is
	 * kept in the map.
	 */
	private void getFinalRangesFilled(IntRange xFieldRange,
			IntRange yFieldRange, Collection<List<Plot>> collection, Map<XYPos,Integer> plotIdByXyPos) {
		if(collection != null) {
			for(List<Plot> ps : collection) {
				if(ps != null) {
					for(Plot p : ps) {
						if(p.getFieldColumn() > -1 && p.getFieldRow() > -1) {
							xFieldRange.add(p.getFieldColumn());
							yFieldRange.add(p.getFieldRow());
							plotIdByXyPos.put(new XYPos(p.getFieldColumn(), p.getFieldRow()), p.getPlotId());
						}
					}
				}
			}
		}
	}



	/**
	 * Fills the two ranges and the position map with the plots' own column and row. Two plots at
	 * the same position leave only the later id in the map.
	 */
	private void getRangeForBlock(
			IntRange xBRange,
			IntRange yBRange,
			Map<XYPos,Integer> plotIdByXypos,
			List<Plot> plotsInBlock) {

		for(Plot p : plotsInBlock) {
			plotIdByXypos.put(new XYPos(p.getPlotColumn(), p.getPlotRow()), p.getPlotId());
			xBRange.add(p.getPlotColumn());
			yBRange.add(p.getPlotRow());
		}

	}
	
	/**
	 * Uses only plots with a recorded per-block position; a null list leaves the range untouched.
	 */
	private void getRangeXForBlock(
			IntRange xRange,
			List<Plot> plots,
			Map<Integer,Pair<Integer,Integer>> oldPairXYByPlotId) {
		if(plots != null) {
			for(Plot p : plots) {
				if(oldPairXYByPlotId.get(p.getPlotId()) != null) {
					xRange.add(oldPairXYByPlotId.get(p.getPlotId()).first);
				}
			}
		}
	}
	
	/**
	 * The row counterpart of getRangeXForBlock, reading the second element of each recorded pair.
	 */
	private void getRangeYForBlock(
			IntRange yRange,
			List<Plot> plots,
			Map<Integer,Pair<Integer,Integer>> oldPairXYByPlotId) {
		if(plots != null) {
			for(Plot p : plots) {
				if(oldPairXYByPlotId.get(p.getPlotId()) != null) {
					yRange.add(oldPairXYByPlotId.get(p.getPlotId()).second);
				}
			}
		}
	}
	
	

	/**
	 * Returns the column and row offset for the block in grid column fx and grid row fy, where fy
	 * is 1-based and cells[fy-1] is that row. For the column offset, it sums over every grid
	 * column left of fx the largest per-block column maximum found in that column. If column 0
	 * holds blocks 3 and 4 wide, a block in column 1 gets an offset of 4, so its plot at column 2
	 * lands at field column 6.
	 */
	private Pair<Integer,Integer> getRangeStartPair(
			int fy,
			int fx,
			FieldLayout<Integer> fieldLayout,
			Map<Integer,List<Plot>> listOfPlotsByBlockNumber,
			Map<Integer,Pair<Integer,Integer>> oldPairXYByPlotId) {
		
		int xOffset = 0;
		int yOffset = 0;
		
		for(int X = 0; X < fx; ++X) {
			int rowMax = 0;
			for(int Y = fieldLayout.ysize; Y > 0; --Y) {
				Integer blockNumber = fieldLayout.cells[Y-1][X];
				if(blockNumber != null) {
					IntRange xRange = new IntRange();
					getRangeXForBlock(xRange,listOfPlotsByBlockNumber.get(blockNumber),oldPairXYByPlotId);
					rowMax = Math.max(rowMax, xRange.getMaximum());
				}
			}
			xOffset += rowMax;
		}
		
		// Sums the tallest block height of each grid row with a higher array index than fy-1,
		// since those rows were numbered below. With ysize 3, a block in cells[1] (fy 2) gets the
		// height of cells[2], and a block in cells[2] gets 0.
		for(int Y = fieldLayout.ysize; Y > fy; --Y) {
			int rowMax = 0;
			for(int X = 0; X < fieldLayout.xsize; ++X) {
				Integer blockNumber = fieldLayout.cells[Y-1][X];
				if(blockNumber != null) {
					IntRange yRange = new IntRange();
					getRangeYForBlock(yRange,listOfPlotsByBlockNumber.get(blockNumber),oldPairXYByPlotId);
					rowMax = Math.max(rowMax, yRange.getMaximum());
				}
			}
			yOffset += rowMax;
		}
		
		return new Pair<Integer, Integer>(xOffset,yOffset);
	}
	
	/**
	 * Adds each block's start offsets to the field column and row of its plots, and sets plots of
	 * blocks outside onlyPlotTheseBlocks to -1/-1. It visits the grid in the same bottom-first
	 * order as the per-block renumbering.
	 */
	private void getCalculatedRangeForBlock(
			Map<Integer,List<Plot>> listOfPlotsByBlockNumber,
			Map<Integer,Pair<Integer,Integer>> oldPairXYByPlotId,
			Origin layoutOrigin,
			Set<Integer> onlyPlotTheseBlocks,
			FieldLayout<Integer> blockLayout) {
		
		for(int y = blockLayout.ysize; y > 0; --y) {
			for(int x = 0; x < blockLayout.xsize; ++x) {
				Integer blockInt = blockLayout.cells[y-1][x];
				if(blockInt != null) {
					List<Plot> plots = listOfPlotsByBlockNumber.get(blockInt);
					// Offsets come from oldPairXYByPlotId, which this loop never changes, so
					// shifting earlier blocks does not alter the offsets computed for later ones.
					Pair<Integer,Integer> startPair = getRangeStartPair(y,x,blockLayout,listOfPlotsByBlockNumber,oldPairXYByPlotId);
					if(plots != null) {
						for(Plot p : plots) {
							// Plots were grouped by getPlotBlock, so this test gives the same
							// answer for every plot in the list.
							if(onlyPlotTheseBlocks.contains(p.getPlotBlock())) {
								if(startPair.first != null) {
									int pCol = p.getFieldColumn(); 
									int xOffset = startPair.first; 
									p.setFieldColumn(pCol + xOffset);
								}
								if(startPair.second != null) {
									int yOffset = startPair.second; 
									int pRow = p.getFieldRow(); 
									p.setFieldRow(pRow + yOffset);
								}
							} else {
								p.setFieldColumn(-1);
								p.setFieldRow(-1);
							}
						}
					}
				}
			}
		}
		
	}
	

	/**
	 * Groups the plots by block number, keeping input order within each list. A repeated plot id
	 * keeps only the last plot in plotById, but each copy still goes into its block's list.
	 */
	private Map<Integer,List<Plot>> getPlotsByBlockNumberAndFillMap(
			Collection<Plot> allPlots,
			Map<Integer, Plot> plotById) {
		
		Map<Integer, List<Plot>> map = new HashMap<>();

		// plotById is an output, so entries from an earlier call are dropped here.
		plotById.clear();
		
		for(Plot plot : allPlots) {
			plotById.put(plot.getPlotId(), plot);
			List<Plot> plots = map.get(plot.getPlotBlock());
			if(plots == null) {
				plots = new ArrayList<>();
			}
			plots.add(plot);
			map.put(plot.getPlotBlock(), plots);
		}
		
		
		return map;
	}


	/**
	 * Fills the grid with consecutive block ids, one line at a time, starting at the corner named
	 * by origin. Horizontal runs along rows and vertical runs down columns, and each line always
	 * starts from the same side. Cells after lastBlockId stay unfilled.
	 */
	public void prepareOneWayBlocks(Origin origin, Orientation orientation, FieldLayout<?> fieldLayout, int firstBlockId, int lastBlockId,
			IntRange xRange, IntRange yRange) {
		// The minimums shift the range values to 0-based cell indexes, so a range from 1 to 3 maps
		// to indexes 0 to 2.
		int xbase = xRange.getMinimum();
		int ybase = yRange.getMinimum();

		int blockId;

		// Each case decides whether x and y run forward or in reverse. An origin that matches no
		// case stores nothing.
		switch (origin) {
		case UPPER_LEFT:
			if (Orientation.HORIZONTAL == orientation) {
				blockId = firstBlockId;
				for (Integer y : yRange.forward()) {
					if (DEBUG) System.out.println("\tblockId=" + blockId);
					for (Integer x : xRange.forward()) {
						store_xy(fieldLayout, blockId, x-xbase, y-ybase);
						// The inner break stops the line once the last id is stored. The outer
						// check then ends the whole fill, so no id above lastBlockId is ever
						// stored.
						if (++blockId > lastBlockId) break;
					}
					if (blockId > lastBlockId) break;
				}
			} else {
				// VERTICAL
				blockId = firstBlockId;
				for (Integer x : xRange.forward()) {
					if (DEBUG) System.out.println("\tblockId=" + blockId);
					for (Integer y : yRange.forward()) {
						store_xy(fieldLayout, blockId, x - xbase, y - ybase);
						if (++blockId > lastBlockId) break;
					}
					if (blockId > lastBlockId) break;
				}
			}
			break;

		// The right origin reverses x: horizontal lines fill from the highest column, and vertical
		// fills begin at the last column.
		case UPPER_RIGHT:
			if (Orientation.HORIZONTAL == orientation) {
				blockId = firstBlockId;
				for (Integer y : yRange.forward()) {
					if (DEBUG) System.out.println("\tblockId=" + blockId);
					for (Integer x : xRange.reverse()) {
						store_xy(fieldLayout, blockId, x - xbase, y - ybase);
						if (++blockId > lastBlockId) break;
					}
					if (blockId > lastBlockId) break;
				}
			} else {
				// VERTICAL
				blockId = firstBlockId;
				for (Integer x : xRange.reverse()) {
					if (DEBUG) System.out.println("\tblockId=" + blockId);
					for (Integer y : yRange.forward()) {
						store_xy(fieldLayout, blockId, x - xbase, y - ybase);
						if (++blockId > lastBlockId) break;
					}
					if (blockId > lastBlockId) break;
				}
			}
			break;

		// The lower origin reverses y: horizontal fills begin at the highest row index, and
		// vertical lines run from it downward.
		case LOWER_LEFT:
			if (Orientation.HORIZONTAL == orientation) {
				blockId = firstBlockId;
				for (Integer y : yRange.reverse()) {
					if (DEBUG) System.out.println("\tBlockId=" + blockId);
					for (Integer x : xRange.forward()) {
						store_xy(fieldLayout, blockId, x - xbase, y - ybase);
						if (++blockId > lastBlockId) break;
					}
					if (blockId > lastBlockId) break;
				}
			} else {
				// VERTICAL
				blockId = firstBlockId;
				for (Integer x : xRange.forward()) {
					if (DEBUG) System.out.println("\tblockId=" + blockId);
					for (Integer y : yRange.reverse()) {
						store_xy(fieldLayout, blockId, x - xbase, y - ybase);
						if (++blockId > lastBlockId) break;
					}
					if (blockId > lastBlockId) break;
				}
			}
			break;

		// Both axes are reversed, so the first id goes into the highest column and the highest row
		// index.
		case LOWER_RIGHT:
			if (Orientation.HORIZONTAL == orientation) {
				blockId = firstBlockId;
				for (Integer y : yRange.reverse()) {
					if (DEBUG) System.out.println("\tblockId=" + blockId);
					for (Integer x : xRange.reverse()) {
						store_xy(fieldLayout, blockId, x - xbase, y - ybase);
						if (++blockId > lastBlockId) break;
					}
					if (blockId > lastBlockId) break;
				}
			} else {
				// VERTICAL
				blockId = firstBlockId;
				for (Integer x : xRange.reverse()) {
					if (DEBUG) System.out.println("\tblockId=" + blockId);
					for (Integer y : yRange.reverse()) {
						store_xy(fieldLayout, blockId, x - xbase, y - ybase);
						if (++blockId > lastBlockId) break;
					}
					if (blockId > lastBlockId) break;
				}
			}
			break;
		}
	}

	/**
	 * The id stored is whatever the caller passes; here it is always a block id, despite the
	 * parameter name.
	 */
	private void store_xy(FieldLayout fieldLayout, int plotId, int x, int y) {
		fieldLayout.store_xy(plotId, x, y);
	}


	/**
	 * Has the same corner and axis choices as prepareOneWayBlocks, but the direction within each
	 * line comes from EvenOdd. EvenOdd starts at EVEN and switches with other() after each
	 * complete line.
	 */
	public void prepareTwoWayBlocks(Origin origin, Orientation orientation, FieldLayout fieldLayout, int firstBlockId,
			int lastBlockId, IntRange xRange, IntRange yRange ) {

		int xbase = xRange.getMinimum();
		int ybase = yRange.getMinimum();

		int blockId;

		switch (origin) {
		case UPPER_LEFT:
			if (Orientation.HORIZONTAL == orientation) {
				blockId = firstBlockId;
				// EvenOdd belongs to PlotIdFieldLayoutProcessor; its forward and reverse decide
				// the order used across each line.
				PlotIdFieldLayoutProcessor.EvenOdd evenOdd = PlotIdFieldLayoutProcessor.EvenOdd.EVEN;

				for (Integer y : yRange.forward()) {
					if (DEBUG) System.out.println("\tblockId=" + blockId + "\tevenOdd=" + evenOdd);
					for (Integer x : evenOdd.forward(xRange)) {
						store_xy(fieldLayout, blockId, x - xbase, y -ybase);
						if (++blockId > lastBlockId) break;
					}
					if (blockId > lastBlockId) break;
					// The switch comes after the end check, so it happens only when another line
					// follows.
					evenOdd = evenOdd.other();
				}
			} else {
				// VERTICAL
				blockId = firstBlockId;
				PlotIdFieldLayoutProcessor.EvenOdd evenOdd = PlotIdFieldLayoutProcessor.EvenOdd.EVEN;

				for (Integer x : xRange.forward()) {
					if (DEBUG) System.out.println("\tblockId=" + blockId + "\tevenOdd=" + evenOdd);
					for (Integer y : evenOdd.forward(yRange)) {
						store_xy(fieldLayout, blockId, x - xbase, y - ybase);
						if (++blockId > lastBlockId) break;
					}
					if (blockId > lastBlockId) break;
					evenOdd = evenOdd.other();
				}
			}
			break;

		case UPPER_RIGHT:
			if (Orientation.HORIZONTAL == orientation) {
				blockId = firstBlockId;
				PlotIdFieldLayoutProcessor.EvenOdd evenOdd = PlotIdFieldLayoutProcessor.EvenOdd.EVEN;

				for (Integer y : yRange.forward()) {
					if (DEBUG) System.out.println("\tblockId=" + blockId + "\tevenOdd=" + evenOdd);
					for (Integer x : evenOdd.reverse(xRange)) {
						store_xy(fieldLayout,blockId, x - xbase, y -ybase);
						if (++blockId > lastBlockId) break;
					}
					if (blockId > lastBlockId) break;
					evenOdd = evenOdd.other();
				}
			} else {
				// VERTICAL
				blockId = firstBlockId;
				PlotIdFieldLayoutProcessor.EvenOdd evenOdd = PlotIdFieldLayoutProcessor.EvenOdd.EVEN;

				// Lines step through x in reverse, while the order within each line still starts
				// from evenOdd.forward.
				for (Integer x : xRange.reverse()) {
					if (DEBUG) System.out.println("\tblockId=" + blockId + "\tevenOdd=" + evenOdd);
					for (Integer y : evenOdd.forward(yRange)) {
						store_xy(fieldLayout,blockId, x - xbase, y - ybase);
						if (++blockId > lastBlockId) break;
					}
					if (blockId > lastBlockId) break;
					evenOdd = evenOdd.other();
				}
			}
			break;

		case LOWER_LEFT:
			if (Orientation.HORIZONTAL == orientation) {
				blockId = firstBlockId;
				PlotIdFieldLayoutProcessor.EvenOdd evenOdd = PlotIdFieldLayoutProcessor.EvenOdd.EVEN;

				for (Integer y : yRange.reverse()) {
					if (DEBUG) System.out.println("\tblockId=" + blockId + "\tevenOdd=" + evenOdd);
					for (Integer x : evenOdd.forward(xRange)) {
						store_xy(fieldLayout,blockId, x - xbase, y -ybase);
						if (++blockId > lastBlockId) break;
					}
					if (blockId > lastBlockId) break;
					evenOdd = evenOdd.other();
				}
			} else {
				// VERTICAL
				blockId = firstBlockId;
				PlotIdFieldLayoutProcessor.EvenOdd evenOdd = PlotIdFieldLayoutProcessor.EvenOdd.EVEN;

				for (Integer x : xRange.forward()) {
					if (DEBUG) System.out.println("\tblockId=" + blockId + "\tevenOdd=" + evenOdd);
					// The lower origin uses reverse ordering within each line, starting from EVEN.
					for (Integer y : evenOdd.reverse(yRange)) {
						store_xy(fieldLayout,blockId, x - xbase, y - ybase);
						if (++blockId > lastBlockId) break;
					}
					if (blockId > lastBlockId) break;
					evenOdd = evenOdd.other();
				}
			}
			break;

		case LOWER_RIGHT:
			if (Orientation.HORIZONTAL == orientation) {
				blockId = firstBlockId;
				PlotIdFieldLayoutProcessor.EvenOdd evenOdd = PlotIdFieldLayoutProcessor.EvenOdd.EVEN;

				for (Integer y : yRange.reverse()) {
					if (DEBUG) System.out.println("\tblockId=" + blockId + "\tevenOdd=" + evenOdd);
					// Both the line order and the within-line order are reversed for this corner.
					for (Integer x : evenOdd.reverse(xRange)) {
						store_xy(fieldLayout, blockId, x - xbase, y - ybase);
						if (++blockId > lastBlockId) break;
					}
					if (blockId > lastBlockId) break;
					evenOdd = evenOdd.other();
				}
			} else {
				// VERTICAL
				blockId = firstBlockId;
				PlotIdFieldLayoutProcessor.EvenOdd evenOdd = PlotIdFieldLayoutProcessor.EvenOdd.EVEN;

				for (Integer x : xRange.reverse()) {
					if (DEBUG) System.out.println("\tblockId=" + blockId + "\tevenOdd=" + evenOdd);
					for (Integer y : evenOdd.reverse(yRange)) {
						store_xy(fieldLayout, blockId, x - xbase, y - ybase);
						if (++blockId > lastBlockId) break;
					}
					if (blockId > lastBlockId) break;
					evenOdd = evenOdd.other();
				}
			}
			break;
		}
	}


}
