package com.evlarix.util;

/**
 * The order in which plot groups are visited: the origin corner to start from, the
 * orientation of each run, and whether alternate runs turn back (serpentine).
 */
public class VisitOrder2D {

	public final Origin origin;
	public final Orientation orientation;
	public final Traversal traversal;

	public VisitOrder2D(Origin origin, Orientation orientation, Traversal traversal) {
		this.origin = origin;
		this.orientation = orientation;
		this.traversal = traversal;
	}

	public boolean isSerpentine() {
		return traversal == Traversal.TWO_WAY;
	}

	public boolean isLeftEdge() {
		return origin.isLeftEdge();
	}

	public boolean isBottomEdge() {
		return origin.isBottomEdge();
	}
}
