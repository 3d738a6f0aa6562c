package com.evlarix.util;

/**
 * A layout's ORigin, ORientation and TRaversal.
 */
public interface OrOrTr {

	Origin getOrigin();

	Orientation getOrientation();

	Traversal getTraversal();
}
