package com.evlarix.kdsmart.kdxs;

/**
 * Thrown when the parameters of an exchange request are missing or malformed.
 */
public class InvalidRequestException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidRequestException(String message) {
		super(message);
	}
}
