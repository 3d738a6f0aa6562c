/*
 * Outcome of bulk subplot creation for a plot: none made, some made, or all made.
 */
package com.evlarix.kdsmart.db;

public enum BulkSubplotReportCategory {
    NO_SUBPLOTS_MADE,
    LESS_THAN_NEEDED_MADE,
    ALL_SUBPLOTS_MADE
}
