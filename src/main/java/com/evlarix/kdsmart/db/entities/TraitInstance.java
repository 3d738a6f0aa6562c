/*
 * Stores one numbered use of a trait within a trial as an ORMLite row, with CSV export names for
 * the editable columns. equals and hashCode use trial, trait and instance number rather than the
 * generated row id, so two unsaved instances of the same trait slot compare equal. The Trait
 * object and the scored count are attached at run time and are not columns. The name, type,
 * toString and the sort comparator read the Trait when it is present.
 */
package com.evlarix.kdsmart.db.entities;

import com.evlarix.kdsmart.db.csvio.CsvColumn;
import com.evlarix.kdsmart.db.csvio.IdDownloadedCsvColumn;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

/**
 * An instance of a Trait within a Trial.
 */
@IdDownloadedCsvColumn(exportAs = "SourceInstanceId")
@DatabaseTable(tableName = "TraitInstance")
public final class TraitInstance extends KDSmartDbEntity implements TrialComponent {
	/**
	 * Sorts by scoringSortOrder ascending, then by the Traits' own ordering when both sides have
	 * one, else by row id; e.g. two instances with sort order 3 and no Trait and ids 5 and 8 put 5
	 * first.
	 */
	public final static Comparator<? super TraitInstance> SORT_BY_SSO_THEN_TRAIT = new Comparator<TraitInstance>() {
		@Override
		public int compare(TraitInstance lhs, TraitInstance rhs) {
			int diff = lhs.getScoringSortOrder() - rhs.getScoringSortOrder();
			if (diff == 0) {
				if (lhs.trait != null && rhs.trait != null) {
					diff = lhs.trait.compareTo(rhs.trait);
				}
				else {
					diff = lhs.getTraitInstanceId() - rhs.getTraitInstanceId();
				}
			}
			return diff;
		}
	};

	public static final String COLNAME_TRAIT_INSTANCE_ID = "TraitInstanceId";
	public static final String COLNAME_TRIAL_ID = "TrialId";

	public static final String COLNAME_TRAIT_ID = "TraitId";
	public static final String EXPORT_COLNAME_TRAIT_ID = "Link:TraitId";

	public static final String COLNAME_USED_FOR_SCORING = "UsedForScoring";

	public static final String COLNAME_TRAIT_INSTANCE_NUMBER = "InstanceNumber";
	public static final String COLNAME_SCORING_SORT_ORDER = "ScoringSortOrder";

	/**
	 * Holds its default until ORMLite assigns the generated value on create.
	 */
	@DatabaseField(columnName = COLNAME_TRAIT_INSTANCE_ID, canBeNull = false, generatedId = true)
	private int traitInstanceId;

	@DatabaseField(columnName = COLNAME_TRIAL_ID, canBeNull = false, index = true)
	private int trialId;

	/**
	 * FK to Trait table
	 */
	@DatabaseField(columnName = COLNAME_TRAIT_ID, canBeNull = false, index = true)
	@CsvColumn(order = 1, exportAs = EXPORT_COLNAME_TRAIT_ID)
	private int traitId;

	/**
	 * Separates repeated uses of the same trait in one trial and is part of equality.
	 */
	@DatabaseField(columnName = COLNAME_TRAIT_INSTANCE_NUMBER, canBeNull = false)
	@CsvColumn(order = 2, exportAs = "InstanceNumber")
	private int instanceNumber;

	@DatabaseField(columnName = COLNAME_USED_FOR_SCORING, canBeNull = false)
	@CsvColumn(order = 3, exportAs = "UsedForScoring")
	private boolean usedForScoring;

	/**
	 * Primary key of SORT_BY_SSO_THEN_TRAIT.
	 */
	@DatabaseField(columnName = COLNAME_SCORING_SORT_ORDER, canBeNull = false)
	@CsvColumn(order = 4, exportAs = "SortOrder")
	private int scoringSortOrder;

	@DatabaseField(columnName = "Description", canBeNull = true, width = 1023)
	@CsvColumn(order = 5, exportAs = "Description")
	private String description;

	@Override
	public int hashCode() {
		// Weights traitId by 19 and instanceNumber by 7 over trialId, using exactly the fields
		// equals compares, so equal instances hash alike.
		return Integer.valueOf(trialId).hashCode()
			+ (19 * Integer.valueOf(traitId).hashCode())
			+ (7 * Integer.valueOf(instanceNumber).hashCode());
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof TraitInstance)) {
			return false;
		}
		TraitInstance other = (TraitInstance) o;
		// Row id, description, scoring flag and sort order take no part in equality.
		return (this.trialId == other.trialId) && (this.traitId == other.traitId) && (this.instanceNumber == other.instanceNumber);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Trait#").append(traitId);
		sb.append(" sso=").append(scoringSortOrder);
		if (trait != null) {
			sb.append(" [").append(trait.getTraitName()).append("]");
		}
		sb.append(" inst=").append(instanceNumber).append(usedForScoring ? " USE" : " dont-use");
		return sb.toString();
	}

	// ////////////////////////////////////////////////////////////////////
	@Override
	public int getEntityId() {
		return traitInstanceId;
	}

	public int getTraitInstanceId() {
		return traitInstanceId;
	}

	public void setTraitInstanceId(int traitInstanceId) {
		this.traitInstanceId = traitInstanceId;
	}

	// ///////////////////////////////////////////////////////////////////////////
	@Override
	public int getTrialId() {
		return trialId;
	}

	@Override
	public void setTrialId(int trialId) {
		this.trialId = trialId;
	}

	// ///////////////////////////////////////////////////////////////////////////
	public int getScoringSortOrder() {
		return scoringSortOrder;
	}

	public void setScoringSortOrder(int scoringSortOrder) {
		this.scoringSortOrder = scoringSortOrder;
	}

	// ///////////////////////////////////////////////////////////////////////////
	public int getTraitId() {
		return traitId;
	}

	public void setTraitId(int traitId) {
		this.traitId = traitId;
	}

	// ///////////////////////////////////////////////////////////////////////////
	public int getInstanceNumber() {
		return instanceNumber;
	}

	public void setInstanceNumber(int instanceNumber) {
		this.instanceNumber = instanceNumber;
	}

	// ///////////////////////////////////////////////////////////////////////////
	public boolean isUsedForScoring() {
		return usedForScoring;
	}

	public void setUsedForScoring(boolean usedForScoring) {
		this.usedForScoring = usedForScoring;
	}

	// ///////////////////////////////////////////////////////////////////////////
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	// ///////////////////////////////////////////////////////////////////////////

	/**
	 * Transient trait, not stored with the instance.
	 */
	public transient Trait trait;

	public transient int scoredSampleCount;

	/**
	 * @return the alias or name of the trait, or null if the trait is not set
	 */
	public String getTraitName() {
		String result = null;
		if (trait != null) {
			// Prefers the alias, so the result can differ from the plain name that toString
			// prints.
			result = trait.getAliasOrName();
		}
		return result;
	}

	/**
	 * Null when no Trait is attached, so a caller must check for null before calling isNumeric on
	 * the result.
	 */
	public TraitDataType getTraitDataType() {
		TraitDataType result = null;
		if (trait != null) {
			result = trait.getTraitDataType();
		}
		return result;
	}
}
