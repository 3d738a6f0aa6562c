package com.evlarix.kdsmart.db.csvio;

/**
 * Describes why an import stopped, or a problem found on a line. It is returned, not thrown.
 * <p>
 * There are three kinds: a plain error; a cancellation; and a "restart warning", a problem (such
 * as a missing or repeated barcode) that the user can get past by running the import again
 * without that check. A restart warning is not an error: see isError().
 */
public class ImportError {

	private enum Kind {
		ERROR,
		CANCELLED,
		RESTART_WARNING
	}

	static public ImportError createCancelled(int lineNumber) {
		return new ImportError(Kind.CANCELLED, lineNumber, null, "Cancelled", null, null);
	}

	static public ImportError createRestartWarniing(int lineNumber, String message, String valueString) {
		return new ImportError(Kind.RESTART_WARNING, lineNumber, null, message, valueString, null);
	}

	private final Kind kind;

	/**
	 * The CSV line, counting from 1; 0 when the problem is not on a data line.
	 */
	public final int lineNumber;
	/**
	 * The heading of the column with the bad value, or null.
	 */
	public final ImportAsHeading importAsHeading;
	public final String message;
	/**
	 * The offending value, or null.
	 */
	public final String valueString;
	public final Throwable cause;

	public ImportError(int lineNumber, String message) {
		this(Kind.ERROR, lineNumber, null, message, null, null);
	}

	public ImportError(int lineNumber, String message, Throwable cause) {
		this(Kind.ERROR, lineNumber, null, message, null, cause);
	}

	public ImportError(int lineNumber, String message, String valueString) {
		this(Kind.ERROR, lineNumber, null, message, valueString, null);
	}

	public ImportError(int lineNumber, ImportAsHeading importAsHeading, String message, String valueString, Throwable cause) {
		this(Kind.ERROR, lineNumber, importAsHeading, message, valueString, cause);
	}

	private ImportError(Kind kind, int lineNumber, ImportAsHeading importAsHeading, String message, String valueString, Throwable cause) {
		this.kind = kind;
		this.lineNumber = lineNumber;
		this.importAsHeading = importAsHeading;
		this.message = message;
		this.valueString = valueString;
		this.cause = cause;
	}

	/**
	 * False only for a restart warning.
	 */
	public boolean isError() {
		return kind != Kind.RESTART_WARNING;
	}

	/**
	 * For example "Line#12: Invalid Value [PlotColumn] 'x' (For input string: "x")".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Line#").append(lineNumber).append(": ").append(message);
		if (importAsHeading != null) {
			sb.append(" [").append(importAsHeading.heading).append("]");
		}
		if (valueString != null) {
			sb.append(" '").append(valueString).append("'");
		}
		if (cause != null && cause.getMessage() != null) {
			sb.append(" (").append(cause.getMessage()).append(")");
		}
		return sb.toString();
	}
}
