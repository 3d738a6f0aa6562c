package com.evlarix.kdsmart.db.util;

import com.evlarix.util.LogProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Reads back an object saved by GsonDumper.
 */
public class GsonLoader {

	private static final String TAG = GsonLoader.class.getSimpleName();

	/**
	 * Returns null when the file does not exist or does not hold valid JSON for entityClass; the
	 * latter is logged.
	 */
	public <T> T loadEntityFromFile(File file, Class<T> entityClass, LogProvider logProvider) throws IOException {
		if (!file.exists()) {
			return null;
		}
		GsonBuilder builder = JsonUtil.newGsonBuilder();
		JsonUtil.addDateAsLong(builder);
		Gson gson = builder.create();

		Reader r = new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8"));
		try {
			return gson.fromJson(r, entityClass);
		} catch (JsonSyntaxException e) {
			logProvider.w(TAG, "Invalid " + entityClass.getSimpleName() + " in " + file.getPath(), e);
			return null;
		} finally {
			r.close();
		}
	}
}
