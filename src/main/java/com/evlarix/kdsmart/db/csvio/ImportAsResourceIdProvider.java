package com.evlarix.kdsmart.db.csvio;

import com.evlarix.kdsmart.db.csvio.ImportAsHeading.ImportAs;

/**
 * Supplied by the host: the display heading for each ImportAs, e.g. from the app's string
 * resources. The text may begin with "* " (or "** ") to mark a required heading; the marker is
 * not part of the heading matched in a file.
 */
public interface ImportAsResourceIdProvider {

	/**
	 * Returns the display heading for importAs, or null to use its built-in heading
	 * (ImportAs.heading).
	 */
	public String getStringResource(ImportAs importAs);
}
