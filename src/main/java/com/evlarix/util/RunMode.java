package com.evlarix.util;

/**
 * The mode the library runs in, taken from the system property "com.evlarix.runMode"
 * (USER when absent or unknown).
 */
public enum RunMode {
	USER, DEVELOPER;

	public static RunMode getRunMode() {
		String name = System.getProperty("com.evlarix.runMode");
		for (RunMode mode : values()) {
			if (mode.name().equalsIgnoreCase(name)) {
				return mode;
			}
		}
		return USER;
	}

	public boolean isDeveloper() {
		return this == DEVELOPER;
	}
}
