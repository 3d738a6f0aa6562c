package com.evlarix.kdsmart.scoring;

import com.evlarix.util.VisitOrder2D;

/**
 * The order a run of groups is visited in, relative to the order the walker produced them:
 * LEFT_2_RIGHT keeps that order and RIGHT_2_LEFT reverses it.
 */
public enum GroupPlotDirection {
	LEFT_2_RIGHT,
	RIGHT_2_LEFT
	;

	/**
	 * The direction of the next run: the opposite one for a serpentine visit order, otherwise
	 * this same one.
	 */
	public GroupPlotDirection other(VisitOrder2D visitOrder) {
		if (! visitOrder.isSerpentine()) {
			return this;
		}
		return this == LEFT_2_RIGHT ? RIGHT_2_LEFT : LEFT_2_RIGHT;
	}
}
