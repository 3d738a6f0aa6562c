package com.evlarix.kdsmart.db;

import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.util.TrialDetailsExporter.ExportFor;

/**
 * What to export of a trial, and how. T is the platform's folder handle (a File or a folder Uri).
 */
public class TrialExportParams<T> {

	public final Trial trial;
	/**
	 * The folder the caller chose for the outputs, or null for the ExportOutputHelper's own output
	 * folder. The helper given with these params creates the outputs in it, so T must be the
	 * helper's folder type.
	 */
	public final T destinationFolderUri;
	/**
	 * Without specimens only the plot sheet is written.
	 */
	public final boolean hasSpecimens;
	public final ExportFor exportFor;
	/**
	 * Adds the id each entity had in the system it was downloaded from as the first column of the
	 * entity CSVs.
	 */
	public final boolean emitDownloadedId;
	/**
	 * Dates in the entity CSVs are written as ISO 8601, with the zone offset.
	 */
	public final boolean useISO8601dateFormatForCSV;

	public TrialExportParams(Trial trial, T destinationFolderUri, boolean hasSpecimens,
			ExportFor exportFor, boolean emitDownloadedId, boolean useISO8601dateFormatForCSV) {
		this.trial = trial;
		this.destinationFolderUri = destinationFolderUri;
		this.hasSpecimens = hasSpecimens;
		this.exportFor = exportFor;
		this.emitDownloadedId = emitDownloadedId;
		this.useISO8601dateFormatForCSV = useISO8601dateFormatForCSV;
	}
}
