/*
 * Whether a layout runs in one direction only or in both.
 */
package com.evlarix.util;

public enum Traversal {
	ONE_WAY, TWO_WAY

}
