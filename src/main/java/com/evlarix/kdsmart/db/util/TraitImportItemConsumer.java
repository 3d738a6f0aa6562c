package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.KDSmartPreferencesProvider;
import com.evlarix.kdsmart.db.csvio.ImportAsHeading;
import com.evlarix.kdsmart.db.csvio.ImportAsInfo;
import com.evlarix.kdsmart.db.csvio.ImportError;
import com.evlarix.kdsmart.db.csvio.ParsedHeadingInfo;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.util.Either;
import com.evlarix.util.LogProvider;
import com.evlarix.util.Pair;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Sorts the traits of a traits file into those to add and the existing ones (same name, ignoring
 * case) to update with the values of the file. Nothing is written to the database: the caller
 * does that with getTraitTransactions().
 * <p>
 * Only the columns present change an existing trait. When the file gives a validation rule, it is
 * checked and corrected as TraitDataType.computeTraitDataTypeFromValidationRule does, and gives
 * the data type unless a data type column gives one.
 */
public class TraitImportItemConsumer implements ParsedHeadingInfo.ItemConsumer<Trait> {

	private final String databaseName;
	private final ItemConsumerHelper itemConsumerHelper;

	private final TraitImportTransactions traitTransactions = new TraitImportTransactions();
	private final Set<String> lowcaseTraitNames = new HashSet<String>();

	public TraitImportItemConsumer(String databaseName, ItemConsumerHelper itemConsumerHelper) {
		this.databaseName = databaseName;
		this.itemConsumerHelper = itemConsumerHelper;
	}

	public TraitImportTransactions getTraitTransactions() {
		return traitTransactions;
	}

	@Override
	public void setAllFieldsByName(Map<Class<?>, Map<String, Field>> allFieldsByName) {
		// Nothing to do: the trait name is already set and the other columns use the setters
	}

	@Override
	public ImportError consumeItem(LogProvider logProvider,
			int lineNumber,
			Trait trait,
			ImportAsInfo importAsInfo,
			int sampleGroupId,
			Map<Integer, String> valueByColumnIndex,
			KDSmartPreferencesProvider provider)
	{
		String traitName = trait.getTraitName();
		if (traitName.isEmpty()) {
			return new ImportError(lineNumber, "Missing Trait Name");
		}
		if (! lowcaseTraitNames.add(traitName.toLowerCase())) {
			return new ImportError(lineNumber, "Duplicate Trait Name", traitName);
		}

		Trait existing;
		try {
			existing = itemConsumerHelper.findTraitByName(traitName);
		} catch (IOException e) {
			return new ImportError(lineNumber, "Database Problem", e);
		}
		Trait target = existing == null ? trait : existing;

		ImportAsHeading dataTypeHeading = null;
		String dataTypeValue = "";
		ImportAsHeading valRuleHeading = null;
		String valRule = "";

		for (Map.Entry<ImportAsHeading, String> entry : importAsInfo.valueByIasHeading.entrySet()) {
			ImportAsHeading hdg = entry.getKey();
			String value = entry.getValue().trim();
			switch (hdg.importAsChosen) {
			case TRAITS_TRAIT_ALIAS:
				target.setTraitAlias(value);
				break;
			case TRAITS_TRAIT_DESCRIPTION:
				target.setTraitDescription(value);
				break;
			case TRAITS_TRAIT_UNIT:
				target.setTraitUnit(value);
				break;
			case TRAITS_TRAIT_LEVEL:
				if (! value.isEmpty()) {
					try {
						target.setTraitLevel(TraitLevel.lookup(value));
					} catch (IllegalArgumentException e) {
						return new ImportError(lineNumber, hdg, "Invalid Value", value, e);
					}
				}
				break;
			case TRAITS_TRAIT_DATA_TYPE:
				dataTypeHeading = hdg;
				dataTypeValue = value;
				break;
			case TRAITS_TRAIT_VAL_RULE:
				valRuleHeading = hdg;
				valRule = value;
				break;
			default:
				break;
			}
		}

		TraitDataType dataType = null;
		if (! dataTypeValue.isEmpty()) {
			try {
				dataType = TraitDataType.lookup(dataTypeValue);
			} catch (IllegalArgumentException e) {
				return new ImportError(lineNumber, dataTypeHeading, "Invalid Value", dataTypeValue, e);
			}
		}
		if (! valRule.isEmpty()) {
			Either<String, Pair<TraitDataType, String>> either = TraitDataType.computeTraitDataTypeFromValidationRule(valRule);
			if (either.isLeft()) {
				return new ImportError(lineNumber, valRuleHeading, either.left(), valRule, null);
			}
			Pair<TraitDataType, String> pair = either.right();
			if (dataType == null) {
				dataType = pair.first;
			}
			target.setOrigTraitValRule(valRule);
			target.setTraitValRule(pair.second != null ? pair.second : valRule);
		}
		if (dataType != null) {
			target.setTraitDataType(dataType);
		}

		if (existing == null) {
			traitTransactions.traitsToBeAdded.add(trait);
		}
		else {
			logProvider.d(databaseName, "Line#" + lineNumber + ": updating Trait '" + existing.getTraitName() + "'");
			traitTransactions.traitsToBeUpdated.add(existing);
		}
		return null;
	}
}
