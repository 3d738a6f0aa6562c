package com.evlarix.kdsmart.db.entities;

import com.evlarix.daldb.InvalidRuleException;
import com.evlarix.daldb.ValidationRule;
import com.evlarix.kdsmart.db.csvio.CsvColumn;
import com.evlarix.kdsmart.db.csvio.IdDownloadedCsvColumn;
import com.evlarix.util.Check;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A trait that can be scored. traitName is unique ignoring case, so equality, hashing and the
 * natural order all use the name ignoring case: copies of one trait read separately are equal.
 * <p>
 * traitValRule is the validation rule in use; origTraitValRule keeps the rule as first given when
 * traitValRule had to be corrected.
 */
@IdDownloadedCsvColumn(exportAs = "SourceTraitId")
@DatabaseTable(tableName = "Trait")
public class Trait extends KDSmartDbEntity implements Comparable<Trait> {

	public static final String COLNAME_TRAIT_ID = "TraitId";
	public static final String COLNAME_TRAIT_NAME = "TraitName";
	public static final String COLNAME_TRAIT_ALIAS = "TraitAlias";
	public static final String COLNAME_TRAIT_DESCRIPTION = "TraitDescription";
	public static final String COLNAME_TRAIT_DATA_TYPE = "TraitDataType";
	public static final String COLNAME_TRAIT_LEVEL = "TraitLevel";
	public static final String COLNAME_TRAIT_UNIT = "TraitUnit";
	public static final String COLNAME_TRAIT_VAL_RULE = "TraitValRule";
	public static final String COLNAME_ORIG_TRAIT_VAL_RULE = "OrigTraitValRule";
	public static final String COLNAME_BARCODE = "Barcode";

	public static final String DEFAULT_TRAIT_DATA_TYPE = "TEXT";
	public static final String DEFAULT_TRAIT_LEVEL = "PLOT";

	public static final int TRAIT_DESCRIPTION_WIDTH = 1024;

	static {
		// Annotation defaultValue needs a compile-time constant string; fail class loading if a
		// string drifts from the enum constant it stands for.
		if (!DEFAULT_TRAIT_DATA_TYPE.equals(TraitDataType.TEXT.name())) {
			throw new RuntimeException("DEFAULT_TRAIT_DATA_TYPE=" + DEFAULT_TRAIT_DATA_TYPE
					+ " does not equal '" + TraitDataType.TEXT.name() + "'");
		}
		if (!DEFAULT_TRAIT_LEVEL.equals(TraitLevel.PLOT.name())) {
			throw new RuntimeException("DEFAULT_TRAIT_LEVEL=" + DEFAULT_TRAIT_LEVEL
					+ " does not equal '" + TraitLevel.PLOT.name() + "'");
		}
	}

	@DatabaseField(columnName = COLNAME_TRAIT_ID, canBeNull = false, generatedId = true)
	private int traitId;

	@CsvColumn(order = 1, exportAs = "TraitName")
	@DatabaseField(columnName = COLNAME_TRAIT_NAME, canBeNull = false, unique = true)
	private String traitName;

	@CsvColumn(order = 2, exportAs = "TraitAlias")
	@DatabaseField(columnName = COLNAME_TRAIT_ALIAS, canBeNull = true)
	private String traitAlias;

	@CsvColumn(order = 3, exportAs = "TraitDescription")
	@DatabaseField(columnName = COLNAME_TRAIT_DESCRIPTION, canBeNull = true, width = TRAIT_DESCRIPTION_WIDTH)
	private String traitDescription;

	@CsvColumn(order = 4, exportAs = "TraitDataType")
	@DatabaseField(columnName = COLNAME_TRAIT_DATA_TYPE, canBeNull = false, defaultValue = DEFAULT_TRAIT_DATA_TYPE)
	private TraitDataType traitDataType = TraitDataType.TEXT;

	@CsvColumn(order = 5, exportAs = "TraitLevel")
	@DatabaseField(columnName = COLNAME_TRAIT_LEVEL, canBeNull = false, defaultValue = DEFAULT_TRAIT_LEVEL)
	private TraitLevel traitLevel = TraitLevel.PLOT;

	@CsvColumn(order = 6, exportAs = "TraitUnit")
	@DatabaseField(columnName = COLNAME_TRAIT_UNIT, canBeNull = true)
	private String traitUnit;

	@CsvColumn(order = 7, exportAs = "TraitValRule")
	@DatabaseField(columnName = COLNAME_TRAIT_VAL_RULE, canBeNull = true, width = 1023)
	private String traitValRule;

	@DatabaseField(columnName = COLNAME_ORIG_TRAIT_VAL_RULE, canBeNull = true, width = 1023)
	private String origTraitValRule;

	@CsvColumn(order = 8, exportAs = "Barcode")
	@DatabaseField(columnName = COLNAME_BARCODE, canBeNull = true)
	private String barcode;

	public Trait() {
		// For ORMLite, Gson and the CSV import
	}

	@Override
	public String toString() {
		return traitName;
	}

	/**
	 * Consistent with equals: the name ignoring case. A null name hashes to 0.
	 */
	@Override
	public int hashCode() {
		return traitName == null ? 0 : traitName.toLowerCase().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof Trait)) return false;
		String otherName = ((Trait) o).traitName;
		return traitName == null ? otherName == null : traitName.equalsIgnoreCase(otherName);
	}

	/**
	 * By name ignoring case, like equals. A null name on either side throws.
	 */
	@Override
	public int compareTo(Trait o) {
		return traitName.compareToIgnoreCase(o.traitName);
	}

	@Override
	public int getEntityId() {
		return traitId;
	}

	public int getTraitId() {
		return traitId;
	}

	public String getTraitName() {
		return traitName;
	}

	public void setTraitName(String traitName) {
		this.traitName = traitName;
	}

	public String getTraitAlias() {
		return traitAlias;
	}

	public void setTraitAlias(String traitAlias) {
		this.traitAlias = traitAlias;
	}

	/**
	 * @return the alias if it is set and not blank, else the name
	 */
	public String getAliasOrName() {
		if (traitAlias != null && !traitAlias.trim().isEmpty()) {
			return traitAlias;
		}
		return traitName;
	}

	public String getTraitDescription() {
		return traitDescription;
	}

	public void setTraitDescription(String traitDescription) {
		this.traitDescription = traitDescription;
	}

	public TraitDataType getTraitDataType() {
		return traitDataType;
	}

	public void setTraitDataType(TraitDataType traitDataType) {
		this.traitDataType = traitDataType;
	}

	public TraitLevel getTraitLevel() {
		return traitLevel;
	}

	public void setTraitLevel(TraitLevel traitLevel) {
		this.traitLevel = traitLevel;
	}

	public String getTraitUnit() {
		return traitUnit;
	}

	public void setTraitUnit(String traitUnit) {
		this.traitUnit = traitUnit;
	}

	public String getTraitValRule() {
		return traitValRule;
	}

	public void setTraitValRule(String traitValRule) {
		this.traitValRule = traitValRule;
	}

	public String getOrigTraitValRule() {
		return origTraitValRule;
	}

	public void setOrigTraitValRule(String origTraitValRule) {
		this.origTraitValRule = origTraitValRule;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	/**
	 * Copies the import trait's validation rule into the database trait, with its original rule
	 * when the import has one. Used once isCompatibleWith has accepted the import trait.
	 */
	public static void updateTraitValRule(Trait dbTrait, Trait importTrait) {
		dbTrait.setTraitValRule(importTrait.getTraitValRule());
		if (importTrait.getOrigTraitValRule() != null) {
			dbTrait.setOrigTraitValRule(importTrait.getOrigTraitValRule());
		}
	}

	/**
	 * Tells whether this (stored) trait may take the other trait's validation rule without making
	 * the values already scored for it invalid.
	 * <p>
	 * Data type and trait level must be the same. Identical rules (ignoring surrounding blanks)
	 * are always compatible. Otherwise, when sameValRuleRequired, any difference is refused; if
	 * not, the other rule must accept at least what this one accepts: every choice of a
	 * CATEGORICAL rule (and "other" values if this rule allows them), the whole range and the
	 * decimal places of a numeric rule. An empty rule accepts anything. CALC rules must be the
	 * same. DATE and TEXT traits have nothing further to check.
	 * 
	 * @return null when compatible, otherwise the reason
	 */
	public String isCompatibleWith(Trait other, boolean sameValRuleRequired) {
		if (traitDataType != other.traitDataType) {
			return "Data type " + traitDataType + " differs from " + other.traitDataType;
		}
		if (traitLevel != other.traitLevel) {
			return "Trait level " + traitLevel + " differs from " + other.traitLevel;
		}

		String rule = traitValRule == null ? "" : traitValRule.trim();
		String otherRule = other.traitValRule == null ? "" : other.traitValRule.trim();
		if (rule.equals(otherRule)) {
			return null;
		}

		String differs = "Validation rule '" + rule + "' differs from '" + otherRule + "'";
		if (sameValRuleRequired) {
			return differs;
		}

		String result;
		try {
			ValidationRule vrule = Check.isEmpty(rule) ? null : ValidationRule.create(rule);
			ValidationRule otherVrule = Check.isEmpty(otherRule) ? null : ValidationRule.create(otherRule);

			switch (traitDataType) {
			case CATEGORICAL:
				result = checkChoicesKept(vrule, otherVrule, otherRule);
				break;
			case INTEGER:
			case DECIMAL:
			case ELAPSED_DAYS:
				result = checkRangeKept(vrule, otherVrule, otherRule);
				break;
			case DATE:
			case TEXT:
				result = null;
				break;
			case CALC:
			default:
				result = differs;
				break;
			}
		}
		catch (InvalidRuleException e) {
			result = "Invalid validation rule: " + e.getMessage();
		}
		catch (UnsupportedOperationException e) {
			result = differs + ": " + e.getMessage();
		}
		return result;
	}

	private String checkChoicesKept(ValidationRule vrule, ValidationRule otherVrule, String otherRule) {
		if (otherVrule == null) {
			return null;
		}
		if (vrule == null) {
			return "Validation rule '" + otherRule + "' does not accept every value";
		}
		if (vrule.isChoiceOther() && !otherVrule.isChoiceOther()) {
			return "Validation rule '" + otherRule + "' does not allow other values";
		}
		List<String> otherChoices = otherVrule.getChoices();
		List<String> missing = new ArrayList<>();
		for (String choice : vrule.getChoices()) {
			// ".*" is the CHOICE_OTHER marker, checked above.
			if (!".*".equals(choice) && !otherChoices.contains(choice)) {
				missing.add(choice);
			}
		}
		if (!missing.isEmpty()) {
			return "Validation rule '" + otherRule + "' is missing choices " + missing;
		}
		return null;
	}

	private String checkRangeKept(ValidationRule vrule, ValidationRule otherVrule, String otherRule) {
		double[] otherLimits = otherVrule == null ? null : otherVrule.getInclusiveRangeLimits();
		if (otherLimits == null) {
			return null;
		}
		double[] limits = vrule == null ? null : vrule.getInclusiveRangeLimits();
		if (limits == null || otherLimits[0] > limits[0] || otherLimits[1] < limits[1]) {
			return "Validation rule '" + otherRule + "' does not cover the range of '" + traitValRule + "'";
		}
		if (TraitDataType.DECIMAL == traitDataType
				&& otherVrule.getNumberOfDecimalPlaces() < vrule.getNumberOfDecimalPlaces()) {
			return "Validation rule '" + otherRule + "' has fewer decimal places than '" + traitValRule + "'";
		}
		return null;
	}
}
