package com.evlarix.util;

/**
 * A start corner for layouts, pairing each Corner with an HTML character reference string for
 * display.
 */
public enum Origin {

	UPPER_LEFT(Corner.UPPER_LEFT, "&#x25F0"), 
	LOWER_LEFT(Corner.LOWER_LEFT, "&#x25F1"), 
	UPPER_RIGHT(Corner.UPPER_RIGHT, "&#x25F3"), 
	LOWER_RIGHT(Corner.LOWER_RIGHT, "&#x25F2");
	
	public final Corner corner;
	public final String htmlGlyph;
	
	private Origin(Corner corner, String glyph) {
		this.corner = corner;
		this.htmlGlyph = glyph;
	}
	/**
	 * These edge tests give the same answers as those of the paired Corner.
	 */
	public boolean isLeftEdge() {
		return this == UPPER_LEFT || this == LOWER_LEFT;
	}
	public boolean isRightEdge() {
		return this == UPPER_RIGHT || this == LOWER_RIGHT;
	}
	public boolean isTopEdge() {
		return this == UPPER_LEFT || this == UPPER_RIGHT;
	}
	public boolean isBottomEdge() {
		return this == LOWER_LEFT || this == LOWER_RIGHT;
	}
}
