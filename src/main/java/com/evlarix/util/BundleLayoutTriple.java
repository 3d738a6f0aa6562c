/*
 * Immutable description of a layout: the start corner, the orientation, one-way or two-way
 * traversal, and a run length.
 */
package com.evlarix.util;

public class BundleLayoutTriple {

	/**
	 * Starts at the lower left, runs vertically, one way, with run length 1.
	 */
	public static final BundleLayoutTriple ONEWAY_LL_UP = new BundleLayoutTriple(
			Origin.LOWER_LEFT, Orientation.VERTICAL, Traversal.ONE_WAY, 1);

	public final Origin origin;
	public final Orientation orientation;
	public final Traversal traversal;
	public final int runlength;
	
	public BundleLayoutTriple(Origin origin, Orientation orientation, Traversal traversal,
			int runlength) 
	{
		this.origin = origin;
		this.orientation = orientation;
		this.traversal = traversal;
		this.runlength = runlength;
	}

}
