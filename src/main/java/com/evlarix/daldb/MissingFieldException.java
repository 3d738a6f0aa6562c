package com.evlarix.daldb;

import java.io.IOException;

/**
 * A required heading or value is missing from a file. It is not an IOException, so IO failures
 * wrapped in it are not caught again as such.
 */
@SuppressWarnings("serial")
public class MissingFieldException extends Exception {

	/**
	 * The message starts with the location, a file name or "Line#n":
	 * "Line#4: Missing header values for: Plot".
	 */
	public MissingFieldException(String message, String location) {
		super(location + ": " + message);
	}

	public MissingFieldException(IOException cause) {
		super(cause);
	}
}
