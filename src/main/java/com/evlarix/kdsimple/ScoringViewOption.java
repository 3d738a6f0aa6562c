package com.evlarix.kdsimple;

/**
 * One of three possible View options used in Scoring
 */
public enum ScoringViewOption {
    /**
     * Excel-like display with TraitGroups and Traits in rows
     * and their entries in columns
     */
    SPREADSHEET_VIEW,
    
    /**
     * User-defined sequence of <code>Sample</code> entries.
     */
    PATH_VIEW,
    
    /**
     * Visual representation of the Field layout displaying the entries correctly
     * in rows and columns
     */
    FIELD_VIEW,
}
