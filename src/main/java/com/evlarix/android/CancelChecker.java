package com.evlarix.android;

/**
 * Lets long-running work ask whether the user has asked it to stop.
 */
public interface CancelChecker {

	/**
	 * Polled between units of work; true means stop as soon as possible.
	 */
	boolean isCancelRequested();
}
