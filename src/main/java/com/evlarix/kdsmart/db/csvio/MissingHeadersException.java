package com.evlarix.kdsmart.db.csvio;

import java.util.List;

/**
 * Thrown when an import file lacks one or more required headings. The message names them, for
 * example "Missing required headings: PlotColumn,PlotRow".
 */
public class MissingHeadersException extends Exception {

	private static final long serialVersionUID = 1L;

	public MissingHeadersException(List<String> missingHeadings) {
		super((missingHeadings.size() == 1 ? "Missing required heading: " : "Missing required headings: ")
				+ join(missingHeadings));
	}

	private static String join(List<String> list) {
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(s);
		}
		return sb.toString();
	}
}
