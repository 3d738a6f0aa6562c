/*
 * Zoom levels for the spreadsheet view; next cycles NORMAL to MEDIUM to LARGE and back to NORMAL.
 */
package com.evlarix.kdsimple;

public enum SpreadSheetViewZoom {
    NORMAL,
    MEDIUM,
    LARGE
    ;
    
    public SpreadSheetViewZoom next() {
        switch (this) {
        case LARGE:
            return NORMAL;
        case NORMAL:
            return MEDIUM;
        case MEDIUM:
            return LARGE;
        }
        return NORMAL;
    }
}
