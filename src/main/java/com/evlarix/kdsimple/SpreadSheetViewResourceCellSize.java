package com.evlarix.kdsimple;

/**
 * The sizes used in the SpreadSheetView resource files
 */
public enum SpreadSheetViewResourceCellSize {
    SMALL,
    MEDIUM,
    LARGE,
    ;
}
