/*
 * Collects the outcome of a trial import: trials keyed by name, the bundle, the traits and tags
 * added, and counts of plots and samples.
 */
package com.evlarix.kdsmart.db;

import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportTrialResult {
    /**
     * Unlike the two lists, this map is not final and may be replaced as a whole.
     */
    public Map<String,Trial> trialByTrialName = new HashMap<String,Trial>();
    public TrialBundle trialBundle;

    public final List<Trait> traitsAdded = new ArrayList<Trait>();
    public final List<Tag> tagsAdded = new ArrayList<Tag>();
    
    public int plotCount;
    public int plotSampleCount;
    public int specimenSampleCount;
}
