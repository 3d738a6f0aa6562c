/*
 * Maps each spreadsheet resource cell size to integers for sample cells, long-text sample cells
 * and row headings.
 */
package com.evlarix.kdsimple;

public interface SpreadSheetViewCellSizeProvider {
    int getCellSizeResId(SpreadSheetViewResourceCellSize cellSize);
    
    int getLongTextSampleCellSizeResId(SpreadSheetViewResourceCellSize cellSize);
    
    int getRowHeadingSize(SpreadSheetViewResourceCellSize cellSize);
}
