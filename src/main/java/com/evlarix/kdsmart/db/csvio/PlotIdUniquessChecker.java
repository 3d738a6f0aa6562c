/*
 * Holds plot ids in a HashSet, so each id is stored only once.
 */
package com.evlarix.kdsmart.db.csvio;

import java.util.HashSet;
import java.util.Set;

public class PlotIdUniquessChecker {

    public final Set<Integer> uniquePlotIds = new HashSet<Integer>();
    
}
