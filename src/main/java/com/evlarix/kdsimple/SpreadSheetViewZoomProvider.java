package com.evlarix.kdsimple;

/**
 * Converts a zoom level into dimension resource ids for the spreadsheet cell. Width and height are
 * looked up separately for each level.
 */
public interface SpreadSheetViewZoomProvider {
    /**
     * Get the <code>dimen</code> corresponding to the sampleCell width for the given SpreadSheetViewZoom
     * @param z the SpreadSheetViewZoom
     * @return the corresponding <code>R.dimen</code> value for the spreadsheet cell width
     */
    int getWidthResId(SpreadSheetViewZoom z);
    /**
     * Get the <code>dimen</code> corresponding to the sampleCell height for the given SpreadSheetViewZoom
     * @param z the SpreadSheetViewZoom
     * @return the corresponding <code>R.dimen</code> value for the spreadsheet cell height
     */
    int getHeightResId(SpreadSheetViewZoom z);

}
