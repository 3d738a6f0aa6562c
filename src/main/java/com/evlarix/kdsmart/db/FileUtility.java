package com.evlarix.kdsmart.db;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers for the database package.
 */
public class FileUtility {

	private FileUtility() {} // 'static' class

	/**
	 * Copies from to to, replacing any existing file at to.
	 */
	public static void copyFile(File from, File to) throws IOException {
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Splits one CSV line at the commas that are not inside double quotes. The quotes around a
	 * field are removed and a doubled quote inside them stands for one quote, so
	 * <code>a,"b,c","say ""hi"""</code> gives <code>a</code>, <code>b,c</code> and
	 * <code>say "hi"</code>. Fields are not trimmed, and empty fields, trailing ones included, are
	 * kept as empty strings. A null line gives no fields.
	 */
	public static String[] splitCommaSeparatedLine(String line) {
		if (line == null) {
			return new String[0];
		}
		List<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean inQuotes = false;
		int len = line.length();
		for (int i = 0; i < len; ++i) {
			char ch = line.charAt(i);
			if (inQuotes) {
				if (ch == '"') {
					if (i + 1 < len && line.charAt(i + 1) == '"') {
						field.append('"');
						++i;
					}
					else {
						inQuotes = false;
					}
				}
				else {
					field.append(ch);
				}
			}
			else if (ch == '"') {
				inQuotes = true;
			}
			else if (ch == ',') {
				fields.add(field.toString());
				field.setLength(0);
			}
			else {
				field.append(ch);
			}
		}
		fields.add(field.toString());
		return fields.toArray(new String[fields.size()]);
	}
}
