package com.evlarix.kdsmart.db.util;

/**
 * Why a recorded media file could not be exported: its path does not exist, or exists but is not
 * a regular file.
 */
public enum WhyMissing {
	FILE_NOT_FOUND,
	NOT_A_FILE
}
