package com.evlarix.kdsmart.db.csvio;

/**
 * Supplied by each database: gives the import data bundled with it, such as the CSV files the demo
 * data is built from.
 */
public interface ImportDataProviderFactory {

	/**
	 * Returns a provider for the bundled data with this name.
	 */
	public ImportDataProvider getImportDataProvider(String dataName);
}
