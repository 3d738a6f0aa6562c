package com.evlarix.kdsmart.db.entities;

import com.evlarix.kdsmart.db.csvio.CsvColumn;
import com.evlarix.kdsmart.db.csvio.IdDownloadedCsvColumn;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A label that can be put on plots and specimens (older code calls it a comment). Labels are
 * unique ignoring case, so equality and hashing use the label ignoring case: copies of one tag
 * read separately are equal.
 */
@IdDownloadedCsvColumn(exportAs = "SourceTagId")
@DatabaseTable(tableName = "Tag")
public class Tag extends KDSmartDbEntity {

	public static final String COLNAME_TAG_ID = "TagId";
	public static final String COLNAME_LABEL = "Label";
	public static final String COLNAME_DESCRIPTION = "Description";

	@DatabaseField(columnName = COLNAME_TAG_ID, canBeNull = false, generatedId = true)
	private int tagId;

	@CsvColumn(order = 1, exportAs = "Label")
	@DatabaseField(columnName = COLNAME_LABEL, canBeNull = false)
	private String label;

	@CsvColumn(order = 2, exportAs = "Description")
	@DatabaseField(columnName = COLNAME_DESCRIPTION, canBeNull = true, width = 1023)
	private String description;

	public Tag() {
		// For ORMLite, Gson and the CSV import
	}

	@Override
	public String toString() {
		return label;
	}

	/**
	 * Consistent with equals: the label ignoring case. A null label hashes to 0.
	 */
	@Override
	public int hashCode() {
		return label == null ? 0 : label.toLowerCase().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof Tag)) return false;
		String otherLabel = ((Tag) o).label;
		return label == null ? otherLabel == null : label.equalsIgnoreCase(otherLabel);
	}

	@Override
	public int getEntityId() {
		return tagId;
	}

	public int getTagId() {
		return tagId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Compares this (existing) tag with another of the same label. A null or empty description
	 * counts as the same as any other null or empty one, and case is ignored.
	 * 
	 * @return null when the other tag says the same as this one, otherwise what differs
	 */
	public String isCompatibleWith(Tag other) {
		if (label == null ? other.label != null : !label.equals(other.label)) {
			return "Tag exists as '" + label + "'";
		}
		String desc = description == null ? "" : description;
		String otherDesc = other.description == null ? "" : other.description;
		if (!desc.equalsIgnoreCase(otherDesc)) {
			return "Tag exists with description '" + desc + "'";
		}
		return null;
	}
}
