package com.evlarix.kdsmart.db.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Saves an object as a JSON file that GsonLoader reads back. Dates are written as epoch
 * milliseconds, so they come back exactly.
 */
public class GsonDumper {

	/**
	 * Replaces any earlier content of the file.
	 */
	public void dumpToFile(File file, Object entity) throws IOException {
		GsonBuilder builder = JsonUtil.newGsonBuilder();
		JsonUtil.addDateAsLong(builder);
		Gson gson = builder.create();

		Writer w = new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8"));
		try {
			gson.toJson(entity, w);
		} finally {
			w.close();
		}
	}
}
