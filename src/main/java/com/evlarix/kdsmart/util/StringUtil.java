package com.evlarix.kdsmart.util;

import java.util.Arrays;
import java.util.Collection;

/**
 * String helpers.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * Each item's toString, separated by sep.
	 */
	public static String join(String sep, Collection<?> items) {
		StringBuilder sb = new StringBuilder();
		for (Object item : items) {
			if (sb.length() > 0) {
				sb.append(sep);
			}
			sb.append(item);
		}
		return sb.toString();
	}

	public static String join(String sep, Object[] items) {
		return join(sep, Arrays.asList(items));
	}

	/**
	 * Doubles every single quote, as an SQL string literal needs.
	 */
	public static String doubleUpSingleQuote(String s) {
		return s.replace("'", "''");
	}
}
