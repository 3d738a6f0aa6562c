package com.evlarix.kdsmart.db.entities;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

/**
 * Base of the entities that can come from another system. The three columns here are inherited by
 * every subclass table, and Gson reads and writes them under these field names.
 */
public abstract class KDSmartDbEntity {

	public static final String COLNAME_ID_DOWNLOADED = "IdDownloaded";
	public static final String COLNAME_DATE_DOWNLOADED = "DateDownloaded";
	public static final String COLNAME_DATE_CHANGED_IN_KDS = "DateChangedInKDS";

	/**
	 * The record's id in the system it was downloaded from; null when it was made here.
	 */
	@DatabaseField(columnName = COLNAME_ID_DOWNLOADED, canBeNull = true)
	private Integer idDownloaded;

	/**
	 * When the record was imported or created here.
	 */
	@DatabaseField(columnName = COLNAME_DATE_DOWNLOADED, canBeNull = true)
	private Date dateDownloaded;

	/**
	 * The last change made in the app, carried across on import.
	 */
	@DatabaseField(columnName = COLNAME_DATE_CHANGED_IN_KDS, canBeNull = true)
	private Date dateChangedInKDS;

	protected KDSmartDbEntity() {
		// For ORMLite and Gson
	}

	/**
	 * The entity's own generated id.
	 */
	public abstract int getEntityId();

	public Integer getIdDownloaded() {
		return idDownloaded;
	}

	public void setIdDownloaded(Integer idDownloaded) {
		this.idDownloaded = idDownloaded;
	}

	public Date getDateDownloaded() {
		return dateDownloaded;
	}

	public void setDateDownloaded(Date dateDownloaded) {
		this.dateDownloaded = dateDownloaded;
	}

	public Date getDateChangedInKDS() {
		return dateChangedInKDS;
	}

	public void setDateChangedInKDS(Date dateChangedInKDS) {
		this.dateChangedInKDS = dateChangedInKDS;
	}
}
