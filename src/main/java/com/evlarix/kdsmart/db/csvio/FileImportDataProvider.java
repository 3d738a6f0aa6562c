package com.evlarix.kdsmart.db.csvio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Import data from a UTF-8 file. The file is opened only when read, so a missing file is reported
 * by the reader, not by the constructor.
 */
public class FileImportDataProvider implements ImportDataProvider {

	private final File file;

	public FileImportDataProvider(File file) {
		this.file = file;
	}

	@Override
	public String getDataName() {
		return file.getName();
	}

	@Override
	public Reader openReader() throws IOException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
	}
}
