package com.evlarix.kdsmart.db.csvio;

/**
 * Supplied by each database for the import data bundled with it; the demo data, built in code,
 * does not read it.
 */
public interface ImportDataProviderFactory {
}
