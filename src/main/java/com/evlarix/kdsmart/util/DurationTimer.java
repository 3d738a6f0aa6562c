/*
 * Measures the time between successive record calls, storing each lap in nanoseconds under a tag,
 * and logs all laps on report. Timing starts when the object is created, and each record or reset
 * restarts it.
 */
package com.evlarix.kdsmart.util;

import com.evlarix.util.LogProvider;

import java.util.LinkedHashMap;
import java.util.Map;

public class DurationTimer {

	long lastNano = System.nanoTime();
	/**
	 * A LinkedHashMap keeps the report in first-recorded order; reusing a tag overwrites its time
	 * but keeps its original position.
	 */
	Map<String,Long> nanosByTag = new LinkedHashMap<>();

	public DurationTimer() {
	}
	
	public void resetStart() {
		lastNano = System.nanoTime();
	}
	
	/**
	 * The lap runs since the last record or reset. The return value is truncated to whole seconds,
	 * for example 2,700,000,000 ns returns 2.
	 */
	public long record(String tag) {
		long now = System.nanoTime();
		long ds = now - lastNano;
		nanosByTag.put(tag, ds);
		resetStart();
		return ds / 1000000000;
	}
	
	public void report(String reportTag, LogProvider logProvider) {
		report(reportTag, false, logProvider);
	}
	
	public void report(String reportTag, boolean clear, LogProvider logProvider) {
		for (String tag : nanosByTag.keySet()) {
			long nano = nanosByTag.get(tag);
			// Tags are left-padded to 24 characters, and times are shown in seconds with three
			// decimals, for example 1,234,500,000 ns as 1.235 secs.
			String msg = String.format("%-24s:\t%.3f secs", tag, (nano/1000000000.0));
			logProvider.i(reportTag, msg);
		}
		// Clearing also restarts the clock, so the next lap is measured from the report.
		if (clear) {
			nanosByTag.clear();
			resetStart();
		}
	}
}
