package com.evlarix.kdsmart.db.util;

/**
 * Thrown when a value for an ELAPSED_DAYS trait cannot be made into a number of days. The message
 * is shown to the user.
 */
public class ElapsedDaysException extends Exception {

	private static final long serialVersionUID = 1L;

	public ElapsedDaysException(String message) {
		super(message);
	}
}
