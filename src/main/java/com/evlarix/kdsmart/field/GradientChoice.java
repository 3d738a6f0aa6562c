package com.evlarix.kdsmart.field;

/**
 * The colour gradient the field view uses to show scores. DEFAULT_GRADIENT_CHOICE is a mutable
 * static, and its initial value is REDDISHPURPLE_LIGHTGREY_TURQUOISE.
 */
public enum GradientChoice {
	MAGENTA_GREENISHYELLOW_CYAN,
	REDDISHPURPLE_LIGHTGREY_TURQUOISE,
	SEAGREEN_SKYBLUE_ALICEBLUE,
	;
	public static GradientChoice DEFAULT_GRADIENT_CHOICE = REDDISHPURPLE_LIGHTGREY_TURQUOISE;
}
