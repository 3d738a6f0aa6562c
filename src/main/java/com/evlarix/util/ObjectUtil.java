package com.evlarix.util;

/**
 * Null-safe comparisons. Two nulls compare as equal.
 */
public final class ObjectUtil {

	private ObjectUtil() {
	}

	/**
	 * A null sorts after any non-null value.
	 */
	public static <T extends Comparable<? super T>> int safeCompare(T a, T b) {
		if (a == null) {
			return b == null ? 0 : 1;
		}
		return b == null ? -1 : a.compareTo(b);
	}

	/**
	 * A null sorts before any non-null value.
	 */
	public static int safeCompareNullFirst(String a, String b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		return b == null ? 1 : a.compareTo(b);
	}
}
