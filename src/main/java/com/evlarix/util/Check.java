package com.evlarix.util;

import java.util.Collection;

/**
 * Emptiness tests that treat null as empty. Strings are not trimmed.
 */
public final class Check {

	private Check() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}
}
