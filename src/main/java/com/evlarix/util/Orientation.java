/*
 * The two layout directions, horizontal and vertical.
 */
package com.evlarix.util;

public enum Orientation {
	HORIZONTAL, VERTICAL ;
}
