package com.evlarix.kdsmart.db.util;

/**
 * Progress callbacks for work made of named sections, each counting up to its own maximum. Also
 * tells the work whether it should stop.
 */
public interface ProgressUpdater {

	public boolean isCancelRequested();

	public void startProgressSection(String name);

	public void setProgress(int count);

	public void setMax(int count);
}
