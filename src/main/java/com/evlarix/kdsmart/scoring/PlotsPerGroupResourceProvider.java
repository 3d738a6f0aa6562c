/*
 * Maps each PlotsPerGroup value to a plot count and to a value of type T from getRBid.
 */
package com.evlarix.kdsmart.scoring;

public interface PlotsPerGroupResourceProvider<T> {
    
    int   getNumberOfPlots(PlotsPerGroup plotsPerGroup);
    T getRBid(PlotsPerGroup value);

}
