package com.evlarix.kdsmart.db.util;

/**
 * Thrown when a new row cannot be created in the database.
 */
public class CreateItemException extends Exception {

	private static final long serialVersionUID = 1L;

	public CreateItemException(String message, Throwable cause) {
		super(message, cause);
	}
}
