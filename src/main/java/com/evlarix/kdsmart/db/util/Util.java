package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.TraitInstance;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Util {

	private Util() {
	}

	/**
	 * A sample is identified by trial, plot, specimen number, trait and trait instance number; the
	 * sample group and the sample id are not part of it. Both overloads give the same key for a
	 * sample and for the plot or specimen and trait instance it belongs to, e.g. "3:12:0:5:1" for
	 * trial 3, plot 12, the plot itself, trait 5, instance 1.
	 */
	public static String createUniqueSampleKey(int trialId, PlotOrSpecimen pos, TraitInstance ti) {
		return makeKey(trialId, pos.getPlotId(), pos.getSpecimenNumber(),
				ti.getTraitId(), ti.getInstanceNumber());
	}

	public static String createUniqueSampleKey(Sample s) {
		return makeKey(s.getTrialId(), s.getPlotId(), s.getSpecimenNumber(),
				s.getTraitId(), s.getTraitInstanceNumber());
	}

	private static String makeKey(int trialId, int plotId, int specimenNumber, int traitId, int instanceNumber) {
		return trialId + ":" + plotId + ":" + specimenNumber + ":" + traitId + ":" + instanceNumber;
	}

	/**
	 * The base name, without extension, of an export's outputs: trial name, device identifier and
	 * the current local time, e.g. "Wheat_2024_dev42_20240131-154500". Characters other than
	 * letters, digits, '.', '-' and '_' become '_', so the name is safe as a file name and as a zip
	 * folder. A null or empty device identifier is left out.
	 */
	public static String getTimestampedOutputFileName(String trialName, String deviceIdentifier) {
		StringBuilder sb = new StringBuilder(safeName(trialName));
		if (deviceIdentifier != null && !deviceIdentifier.isEmpty()) {
			sb.append('_').append(safeName(deviceIdentifier));
		}
		sb.append('_').append(new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()));
		return sb.toString();
	}

	private static String safeName(String s) {
		return s == null ? "" : s.replaceAll("[^A-Za-z0-9._-]+", "_");
	}
}
