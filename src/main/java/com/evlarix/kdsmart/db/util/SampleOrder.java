package com.evlarix.kdsmart.db.util;

/**
 * The order in which visitSamplesForTrial hands out the samples of a trial. Both choices visit
 * every sample of the sample group.
 */
public enum SampleOrder {
	/**
	 * Whatever order the database finds them in.
	 */
	ALL_UNORDERED,
	/**
	 * Ordered by plot id, then specimen number, trait id and trait instance number, so the samples
	 * of one plot arrive together. The CSV export builds one row per plot from consecutive samples.
	 */
	ALL_GROUPED_BY_PLOT
}
