package com.evlarix.util;

/**
 * An immutable (x,y) position, equal to any other with the same coordinates.
 */
public class XYPos {

	public final int x;
	public final int y;

	public XYPos(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object o) {
		if (! (o instanceof XYPos)) {
			return false;
		}
		XYPos other = (XYPos) o;
		return x == other.x && y == other.y;
	}

	@Override
	public int hashCode() {
		return 31 * x + y;
	}

	@Override
	public String toString() {
		return x + "," + y;
	}
}
