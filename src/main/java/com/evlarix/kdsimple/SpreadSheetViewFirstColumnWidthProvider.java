/*
 * Supplies the width of the spreadsheet view's first column.
 */
package com.evlarix.kdsimple;

public interface SpreadSheetViewFirstColumnWidthProvider {
    int getFirstColumnWidth();

}
