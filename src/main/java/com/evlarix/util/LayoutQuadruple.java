/*
 * Immutable layout description: start corner, orientation, one-way or two-way traversal, and the
 * corner a block starts from.
 */
package com.evlarix.util;

public class LayoutQuadruple {

	/**
	 * Lower-left start, vertical, one way, with blocks also starting from the lower left.
	 */
	public static final LayoutQuadruple ONEWAY_LL_UP = new LayoutQuadruple(
			Origin.LOWER_LEFT, Orientation.VERTICAL, Traversal.ONE_WAY,
			Origin.LOWER_LEFT);

	public final Origin origin;
	public final Orientation orientation;
	public final Traversal traversal;
	public final Origin blockOrigin;
	
	public LayoutQuadruple(Origin origin, Orientation orientation, Traversal traversal,
			Origin blockOrigin) 
	{
		this.origin = origin;
		this.orientation = orientation;
		this.traversal = traversal;
		this.blockOrigin = blockOrigin;
	}

}
