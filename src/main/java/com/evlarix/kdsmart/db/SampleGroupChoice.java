package com.evlarix.kdsmart.db;

/**
 * Which sample group a read or write of samples, tags and media files uses, and what is loaded
 * with the plots.
 * <p>
 * Sample group 0 is the KDSmart (default) group. NO_TAGS_SAMPLE_GROUP is that group without plot
 * and specimen tags; NO_SAMPLES_SAMPLE_GROUP loads neither samples nor tags, so it has no sample
 * group id.
 */
public enum SampleGroupChoice {
	KDSMART_SAMPLE_GROUP(0, true),
	NO_TAGS_SAMPLE_GROUP(0, false),
	NO_SAMPLES_SAMPLE_GROUP(null, false),
	;

	private final Integer sampleGroupId;
	private final boolean withTags;

	SampleGroupChoice(Integer sampleGroupId, boolean withTags) {
		this.sampleGroupId = sampleGroupId;
		this.withTags = withTags;
	}

	/**
	 * @return the sample group id, or null when the choice loads no samples
	 */
	public Integer getSampleGroupId() {
		return sampleGroupId;
	}

	public boolean isWithSamples() {
		return sampleGroupId != null;
	}

	public boolean isWithTags() {
		return withTags;
	}
}
