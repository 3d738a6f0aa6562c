package com.evlarix.daldb;

/**
 * A validation rule that cannot be parsed. The message is shown to the user.
 */
@SuppressWarnings("serial")
public class InvalidRuleException extends Exception {

	public InvalidRuleException(String message) {
		super(message);
	}

	public InvalidRuleException(String message, Throwable cause) {
		super(message, cause);
	}
}
