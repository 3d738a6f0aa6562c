package com.evlarix.kdsmart.field;

/**
 * How large the cells of the field view are drawn. DEFAULT is NORMAL.
 */
public enum FieldZoom {
	NORMAL,
	MEDIUM,
	LARGE
	;

	public static final FieldZoom DEFAULT = NORMAL;
}
