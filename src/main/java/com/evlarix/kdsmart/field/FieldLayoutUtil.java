package com.evlarix.kdsmart.field;

import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialLayout;
import com.evlarix.kdsmart.scoring.IntRange;
import com.evlarix.util.Either;
import com.evlarix.util.LayoutQuadruple;
import com.evlarix.util.XYPos;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FieldLayoutUtil {

	private FieldLayoutUtil() {} // 'static' class

	/**
	 * Lays out the trial's plots. The trial's plot identification picks the processor: a summary
	 * used for blocks goes through PlotBlockFieldLayoutProcessor, which also sets each plot's
	 * field column and row; one with columns and rows places each plot by its column and row from
	 * the layout's origin corner; otherwise plots are placed by their user plot id in runs, as the
	 * trial layout gives them. A null block set lays out every block. An empty plot list gives an
	 * empty layout. Failures are returned as the left value.
	 */
	public static Either<IOException,FieldLayout<Plot>> createFieldLayout(
			Trial trial,
			List<Plot> plots,
			Set<Integer> onlyPlotTheseBlocksNos)
	{
		PlotIdentSummary pis = trial.getPlotIdentSummary();
		TrialLayout trialLayout = trial.getTrialLayout();
		LayoutQuadruple layoutQuadruple = new LayoutQuadruple(
				trialLayout.getOrigin(), 
				trialLayout.getOrientation(), 
				trialLayout.getTraversal(), 
				trialLayout.getPlotBlockOrigin());

		if (plots.isEmpty()) {
			return Either.right(new FieldLayout<>(Plot.class, layoutQuadruple, 0, 0));
		}

		// Maps the ids stored in the id layout back to plots.
		Map<Integer,Plot> plotById = new HashMap<>();
		FieldLayout<Integer> idLayout;
		String warning;
		if (pis.getIsUsedForBlocks()) {
			if (pis.blockRange == null || pis.blockRange.isEmpty()) {
				return Either.left(new IOException("No Blocks in the Plot Identification of " + trial.getTrialName()));
			}
			Set<Integer> blockNos = onlyPlotTheseBlocksNos;
			if (blockNos == null) {
				blockNos = new HashSet<>();
				for (Plot p : plots) {
					blockNos.add(p.getPlotBlock());
				}
			}
			PlotBlockFieldLayoutProcessor processor = new PlotBlockFieldLayoutProcessor();
			// The final layout is built from field positions and carries no warning, so the run
			// length warning is taken from the grid of blocks.
			warning = processor.getBlockLayout(trialLayout, pis.blockRange).warning;
			idLayout = processor.layoutField(pis, blockNos, trialLayout, plots, plotById);
		}
		else if (pis.hasXandY()) {
			IntRange xRange = pis.xColumnRange;
			IntRange yRange = pis.yRowRange;
			Map<XYPos,Integer> plotIdByXYPos = new HashMap<>();
			for (Plot p : plots) {
				int x = p.getPlotColumn();
				int y = p.getPlotRow();
				if (x < xRange.getMinimum() || x > xRange.getMaximum()
						|| y < yRange.getMinimum() || y > yRange.getMaximum()) 
				{
					return Either.left(new IOException("Plot at " + new XYPos(x, y) 
							+ " is outside the trial's columns " + xRange.getMinimum() + ".." + xRange.getMaximum()
							+ " and rows " + yRange.getMinimum() + ".." + yRange.getMaximum()));
				}
				plotIdByXYPos.put(new XYPos(x, y), p.getPlotId());
				plotById.put(p.getPlotId(), p);
			}
			idLayout = new XYFieldLayoutProcessor().layoutField(
					pis, trialLayout.getOrigin(), layoutQuadruple, plotIdByXYPos);
			warning = idLayout.warning;
		}
		else if (pis.hasPlot()) {
			// Plots without a user plot id have no place in this layout.
			for (Plot p : plots) {
				if (p.getUserPlotId() != null) {
					plotById.put(p.getUserPlotId(), p);
				}
			}
			idLayout = new PlotIdFieldLayoutProcessor().layoutField(pis.plotIdentRange, trialLayout);
			warning = idLayout.warning;
		}
		else {
			return Either.left(new IOException("No Plot Identification Available for " + trial.getTrialName()));
		}

		FieldLayout<Plot> result = new FieldLayout<>(Plot.class, layoutQuadruple, idLayout.xsize, idLayout.ysize);
		result.warning = warning;
		for (int y = 0; y < idLayout.ysize; ++y) {
			for (int x = 0; x < idLayout.xsize; ++x) {
				Integer id = idLayout.cells[y][x];
				if (id != null) {
					result.cells[y][x] = plotById.get(id);
				}
			}
		}
		return Either.right(result);
	}
}
