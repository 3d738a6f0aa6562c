package com.evlarix.kdsmart.db.csvio;

import java.io.IOException;
import java.io.Reader;

/**
 * A source of CSV import data that can be read more than once: CsvImportDefinition reads it once
 * to count the lines and again to parse them.
 */
public interface ImportDataProvider {

	/**
	 * Names the data in messages, e.g. the file name.
	 */
	public String getDataName();

	/**
	 * Opens a new Reader positioned at the start of the data; the caller closes it.
	 */
	public Reader openReader() throws IOException;
}
