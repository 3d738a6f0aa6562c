package com.evlarix.kdsmart.kdxs;

/**
 * Reports a work package that could not be read or imported. The importer wraps every other
 * failure in this, so callers of an import only ever see this exception.
 */
public class PackageImportException extends Exception {

	private static final long serialVersionUID = 1L;

	public PackageImportException(String message) {
		super(message);
	}

	public PackageImportException(Throwable cause) {
		super(cause);
	}
}
