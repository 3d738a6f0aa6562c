package com.evlarix.kdsmart.db;

/**
 * Building the database content failed: clearing the tables or constructing the demo data.
 */
public class DatabaseConstructionException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatabaseConstructionException(Throwable cause) {
		super(cause);
	}

	public DatabaseConstructionException(String message, Throwable cause) {
		super(message, cause);
	}
}
