package com.evlarix.kdsmart.multitrialscoring;

/**
 * How the plots of several trials scored together lie in the field. OVERLAPPING means at least two
 * plots share a (column, row) position, which multi-trial scoring does not support.
 */
public enum MultiTrialScoringFlavours {
	OVERLAPPING,
	NON_OVERLAPPING,
}
