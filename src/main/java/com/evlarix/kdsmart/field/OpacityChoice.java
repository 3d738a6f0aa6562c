package com.evlarix.kdsmart.field;

/**
 * How strongly the field view colours a scored cell. DEFAULT_OPACITY_CHOICE is a mutable static,
 * and its initial value is OPAQUE.
 */
public enum OpacityChoice {
	OPAQUE,
	SEMI_TRANSPARENT,
	TRANSPARENT,
	;
	public static OpacityChoice DEFAULT_OPACITY_CHOICE = OPAQUE;
}
