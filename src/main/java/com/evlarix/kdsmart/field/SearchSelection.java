package com.evlarix.kdsmart.field;

/**
 * What a search in the field view matches plots by. It has no default: null means no search.
 */
public enum SearchSelection {
	PLOT_ID,
	COLUMN_ROW,
	BARCODE,
	PLOT_ATTRIBUTE
}
