package com.evlarix.kdsmart.db;

/**
 * Small helpers shared by the database classes.
 */
public class KDSmartDbUtil {

	/**
	 * Keys of the string resources a KDSmartDbUtilProvider supplies. No resource is used yet.
	 */
	public enum KDSmartDbUtilEnum {
	}

	private KDSmartDbUtil() {} // 'static' class

	/**
	 * Returns the sample group id of the choice. A choice without one (NO_SAMPLES_SAMPLE_GROUP)
	 * cannot be used to store samples or media files and is refused.
	 *
	 * @throws IllegalArgumentException if the choice has no sample group id
	 */
	public static int checkSampleGroupId(SampleGroupChoice sampleGroupChoice) {
		Integer sampleGroupId = sampleGroupChoice.getSampleGroupId();
		if (sampleGroupId == null) {
			throw new IllegalArgumentException("No sample group for " + sampleGroupChoice);
		}
		return sampleGroupId;
	}
}
