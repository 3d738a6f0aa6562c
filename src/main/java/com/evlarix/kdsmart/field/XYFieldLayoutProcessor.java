package com.evlarix.kdsmart.field;

import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.scoring.IntRange;
import com.evlarix.util.LayoutQuadruple;
import com.evlarix.util.Origin;
import com.evlarix.util.XYPos;

import java.util.Map;

/**
 * Lays out plot ids by their column and row. The layout is as wide as the summary's column range
 * and as tall as its row range, and the origin names the corner where the smallest column and
 * row are placed.
 */
public class XYFieldLayoutProcessor {

	public XYFieldLayoutProcessor() {

	}

	/**
	 * With a null origin the layout's block origin is used, the corner where a block's own first
	 * column and row lie. Example: LOWER_LEFT puts the smallest row in the last cells row and the
	 * smallest column at x = 0. Every position must lie within the summary's ranges.
	 */
	public FieldLayout<Integer> layoutField(
			PlotIdentSummary pis,
			Origin originOrNull,
			LayoutQuadruple layoutQuadruple,
			Map<XYPos,Integer> plotIdByXYPos) {

		Origin origin = originOrNull != null ? originOrNull : layoutQuadruple.blockOrigin;
		IntRange xRange = pis.xColumnRange;
		IntRange yRange = pis.yRowRange;

		FieldLayout<Integer> fieldLayout = new FieldLayout<>(Integer.class, layoutQuadruple,
				xRange.getRangeSize(), yRange.getRangeSize());

		for (Map.Entry<XYPos,Integer> entry : plotIdByXYPos.entrySet()) {
			XYPos pos = entry.getKey();
			int x = origin.isLeftEdge()
					? pos.x - xRange.getMinimum()
					: xRange.getMaximum() - pos.x;
			int y = origin.isTopEdge()
					? pos.y - yRange.getMinimum()
					: yRange.getMaximum() - pos.y;
			fieldLayout.store_xy(entry.getValue(), x, y);
		}
		return fieldLayout;
	}
}
