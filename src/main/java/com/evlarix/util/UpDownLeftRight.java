/*
 * Four screen headings, where opposite swaps UP with DOWN and LEFT with RIGHT.
 */
package com.evlarix.util;

/**
 * A heading on the screen.
 */
public enum UpDownLeftRight {
	UP, DOWN, LEFT, RIGHT;

	public UpDownLeftRight opposite() {
		switch (this) {
		case UP:
			return DOWN;
		case DOWN:
			return UP;
		case LEFT:
			return RIGHT;
		default:
			return LEFT;
		}
	}
}
