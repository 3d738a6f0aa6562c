package com.evlarix.kdsmart.db;

/**
 * Supplies the (localised) titles of the progress sections a database reports.
 */
public interface MessageIdProvider {

	enum MessageId {
		GATHERING_TRAITS,
		GATHERING_PLOTS,
		GATHERING_SAMPLES,
		CLEARING_TABLES,
		CONSTRUCTING_TRIALS,
	}

	String getMessage(MessageId id);
}
