package com.evlarix.kdsmart.db.csvio;

/**
 * A problem reading or converting CSV import data. Missing headings are reported separately by
 * MissingHeadersException, which is not a subclass.
 */
public class CsvImportException extends Exception {

	private static final long serialVersionUID = 1L;

	public CsvImportException(String message) {
		super(message);
	}

	public CsvImportException(Throwable cause) {
		super(cause);
	}

	public CsvImportException(String message, Throwable cause) {
		super(message, cause);
	}
}
