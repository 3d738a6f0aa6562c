package com.evlarix.kdsmart.db.util;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.Writer;

/**
 * The CSV writer of the exports: every cell is quoted, a null cell is written empty and unquoted,
 * and lines end with "\n". close() also closes the Writer it was given.
 */
public class CsvWriter extends CSVWriter {

	public CsvWriter(Writer writer) {
		super(writer);
	}
}
