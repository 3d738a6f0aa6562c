package com.evlarix.kdsmart.db.csvio;

import com.evlarix.util.Either;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implemented by the host around a document it can open by reference (e.g. a content Uri) rather
 * than as a File.
 */
public interface KDSmartUriDocFileProvider {

	/**
	 * Each call opens a new stream positioned at the start of the document; the caller closes it.
	 */
	public Either<IOException, InputStream> getInputStream();

	/**
	 * Zero or less means the document is empty.
	 */
	public long getDocFileLength() throws IOException;

	public String getDocFileName();
}
