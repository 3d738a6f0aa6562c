/*
 * Receives progress updates: a note, a maximum and a current count, plus initialize and dismiss
 * calls.
 */
package com.evlarix.kdsmart.db.util;

public interface ProgressReporter {

	public void setProgressNote(String note);

	public void setProgressMaximum(int max);

	public void setProgressCount(int count);

	public void dismissProgress();

	public void initializeProgressDialog();
	
}
