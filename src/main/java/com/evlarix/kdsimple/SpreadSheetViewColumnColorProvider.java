/*
 * Maps each column colour gradient to resource ids: a string id, plus background ids for plot
 * rows, plot and plant traits, plant columns, and attribute or inactive cells.
 */
package com.evlarix.kdsimple;

public interface SpreadSheetViewColumnColorProvider {
    int getStringResourceId(SpreadSheetViewColumnColorGradient cg);

    int getPlotRowBgColorId(SpreadSheetViewColumnColorGradient cg);

    int getPlotTraitBgId(SpreadSheetViewColumnColorGradient cg);

    int getPlantColumnBgId(SpreadSheetViewColumnColorGradient cg);
    
    int getPlantTraitBgId(SpreadSheetViewColumnColorGradient cg);

    int getAttOrInactiveBgId(SpreadSheetViewColumnColorGradient cg);

}
