/*
 * Names three colour gradients for spreadsheet columns; DEFAULT_SPREADSHEETVIEW_GRADIENT is not
 * final and starts as the reddish-purple one.
 */
package com.evlarix.kdsimple;

public enum SpreadSheetViewColumnColorGradient {
    MAGENTA_GREENISHYELLOW_CYAN,
    REDDISHPURPLE_LIGHTGREY_TURQUOISE,
    SEAGREEN_SKYBLUE_ALICEBLUE,
    ;
    public static SpreadSheetViewColumnColorGradient DEFAULT_SPREADSHEETVIEW_GRADIENT
        = REDDISHPURPLE_LIGHTGREY_TURQUOISE;
    
}
