package com.evlarix.kdsmart.db.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Where a trial export puts its outputs. In is the folder handle of the platform (a File folder,
 * or a folder Uri) and Out the handle of one created output (a File, or a document Uri); the
 * export returns the Out of every output it created.
 */
public interface ExportOutputHelper<In, Out> {

	/**
	 * The folder the outputs of this export are created in, unless the export names a
	 * destination folder.
	 */
	public In getOutputFolder() throws IOException;

	/**
	 * Creates a new, empty output named filename in the folder.
	 */
	public Out createOutput(In folder, String filename, String mimeType) throws IOException;

	/**
	 * The caller writes the output's content and closes the stream.
	 */
	public OutputStream openOutputStream(Out output) throws IOException;
}
