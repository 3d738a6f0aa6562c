package com.evlarix.kdsmart.db;

/**
 * A backup of the database file could not be made.
 */
public class DatabaseBackupException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatabaseBackupException(String message) {
		super(message);
	}

	public DatabaseBackupException(String message, Throwable cause) {
		super(message, cause);
	}
}
