package com.evlarix.kdsmart.db.csvio;

import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.TraitFor;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.util.LogProvider;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * One column of an import file: its heading as written, its column index and how its values are
 * to be imported (importAsChosen, which the user may change before the data is read).
 */
public class ImportAsHeading {

	/**
	 * The kinds of import file. Each ImportAs lists the kinds it belongs to.
	 */
	public enum For {
		IMPORT_TRIAL,
		IMPORT_SPECIMENS,
		IMPORT_TRAITS,
		IMPORT_TAGS,
		;
	}

	/**
	 * How a column is imported.
	 * <p>
	 * A column whose ImportAs has an implClass and a fieldName has its value converted by
	 * checkAndConvertValue and stored in that field of the row's item, when the item is an
	 * implClass. Every value of a column whose ImportAs has an implClass is also handed to the
	 * consumer in the ImportAsInfo. The values of columns whose ImportAs has no implClass (the
	 * trait columns, DONT_IMPORT and SPECIMEN_COUNT) are left for the consumer to interpret.
	 * <p>
	 * A heading in a file matches an ImportAs when, ignoring letter case and spaces, it equals the
	 * display heading (getString), the built-in heading or one of the synonyms.
	 */
	public enum ImportAs {
		DONT_IMPORT(null, null, fors(), "Don't Import"),
		/** A trait scored on the plot; the heading is the trait instance name. */
		TRAIT_FOR_PLOT(null, null, fors(), "Plot Trait"),
		/** A trait scored on specimens; the heading is the trait instance name ending in "#n" or "#*". */
		TRAIT_FOR_SPECIMEN(null, null, fors(), "Sub-Plot Trait"),
		/** The number of specimens to create in each plot. */
		SPECIMEN_COUNT(null, null, fors(For.IMPORT_TRIAL), "SpecimenCount", "Specimens", "Number of Specimens"),

		TRIAL_NAME(Trial.class, Trial.FIELD_NAME_TRIAL_NAME, fors(For.IMPORT_TRIAL), "TrialName", "Trial"),
		TRIAL_NOTE(Trial.class, Trial.FIELD_NAME_TRIAL_NOTE, fors(For.IMPORT_TRIAL), "TrialNote"),
		TRIAL_PLANTING_DATE(Trial.class, Trial.FIELD_NAME_PLANTING_DATE, fors(For.IMPORT_TRIAL), "PlantingDate", "TrialPlantingDate"),

		PLOT_ID(Plot.class, "userPlotId", fors(For.IMPORT_TRIAL), "PlotId", "Plot Number"),
		PLOT_COLUMN(PlotOrSpecimen.class, "plotColumn", fors(For.IMPORT_TRIAL, For.IMPORT_SPECIMENS), "PlotColumn", "Column", "Col", "X"),
		PLOT_ROW(PlotOrSpecimen.class, "plotRow", fors(For.IMPORT_TRIAL, For.IMPORT_SPECIMENS), "PlotRow", "Row", "Y"),
		PLOT_BLOCK(Plot.class, "plotBlock", fors(For.IMPORT_TRIAL), "Block", "PlotBlock"),
		PLOT_BARCODE(Plot.class, "barcode", fors(For.IMPORT_TRIAL), "Barcode", "PlotBarcode"),
		/** Set on the plot by the trial import consumer. */
		PLOT_TYPE(Plot.class, null, fors(For.IMPORT_TRIAL), "PlotType"),
		/** Tag labels separated by '|'; applied to the plot by the trial import consumer. */
		PLOT_TAGS(Plot.class, null, fors(For.IMPORT_TRIAL), "Tags", "PlotTags"),
		/** The number of the specimen in its plot, from 1. */
		SPECIMEN_NUMBER(Specimen.class, "specimenNumber", fors(For.IMPORT_SPECIMENS), "SpecimenNumber"),

		TAGS_LABEL(Tag.class, "label", fors(For.IMPORT_TAGS), "Label", "Tag", "TagLabel"),
		TAGS_DESCRIPTION(Tag.class, "description", fors(For.IMPORT_TAGS), "Description", "TagDescription"),

		TRAITS_TRAIT_NAME(Trait.class, "traitName", fors(For.IMPORT_TRAITS), "TraitName", "Trait", "Name"),
		// The other trait columns are applied by TraitImportItemConsumer.
		TRAITS_TRAIT_ALIAS(Trait.class, null, fors(For.IMPORT_TRAITS), "TraitAlias", "Alias"),
		TRAITS_TRAIT_DESCRIPTION(Trait.class, null, fors(For.IMPORT_TRAITS), "TraitDescription", "Description"),
		TRAITS_TRAIT_DATA_TYPE(Trait.class, null, fors(For.IMPORT_TRAITS), "TraitDataType", "DataType", "Type"),
		TRAITS_TRAIT_LEVEL(Trait.class, null, fors(For.IMPORT_TRAITS), "TraitLevel", "Level"),
		TRAITS_TRAIT_UNIT(Trait.class, null, fors(For.IMPORT_TRAITS), "TraitUnit", "Unit", "Units"),
		TRAITS_TRAIT_VAL_RULE(Trait.class, null, fors(For.IMPORT_TRAITS), "TraitValRule", "ValidationRule", "ValRule", "Rule"),
		;

		/**
		 * The plot identifiers, in the order PlotIdentCollector reports them.
		 */
		public static final ImportAs[] PLOT_BLOCK_PLOT_ID_COLUMN_AND_ROW_PLOT_BARCODE = {
			PLOT_BLOCK, PLOT_ID, PLOT_COLUMN, PLOT_ROW, PLOT_BARCODE
		};

		/**
		 * The class whose objects take this column's value, or null when no object does.
		 */
		public final Class<?> implClass;
		/**
		 * The Java field of implClass set from the value, or null when the consumer applies it.
		 */
		public final String fieldName;
		/**
		 * The built-in heading, used when the ImportAsResourceIdProvider gives none.
		 */
		public final String heading;

		private final Set<For> fors;
		private final String[] synonyms;

		ImportAs(Class<?> implClass, String fieldName, For[] fors, String heading, String... synonyms) {
			this.implClass = implClass;
			this.fieldName = fieldName;
			this.fors = EnumSet.noneOf(For.class);
			Collections.addAll(this.fors, fors);
			this.heading = heading;
			this.synonyms = synonyms;
		}

		private static For[] fors(For... fors) {
			return fors;
		}

		/**
		 * The display heading. It may begin with "* " or "** " to mark a required heading.
		 */
		public String getString(ImportAsResourceIdProvider pro) {
			String s = pro.getStringResource(this);
			return s != null ? s : heading;
		}

		/**
		 * The headings that select this ImportAs: the display heading without any leading '*'
		 * marker, the built-in heading and the synonyms.
		 */
		List<String> getMatchingHeadings(ImportAsResourceIdProvider pro) {
			List<String> result = new ArrayList<String>();
			result.add(getString(pro).replaceAll("^\\*+ ", ""));
			result.add(heading);
			Collections.addAll(result, synonyms);
			return result;
		}

		/**
		 * All the ImportAs that the kind of import accepts, in declaration order. DONT_IMPORT and
		 * the trait choices belong to no kind, since any number of columns may use them.
		 */
		public static List<ImportAs> collect(For forWhat) {
			List<ImportAs> result = new ArrayList<ImportAs>();
			for (ImportAs ias : values()) {
				if (ias.fors.contains(forWhat)) {
					result.add(ias);
				}
			}
			return result;
		}
	}

	private static final String[] TRUE_VALUES = { "true", "yes", "y", "1" };
	private static final String[] FALSE_VALUES = { "false", "no", "n", "0" };

	/**
	 * The key used to look a heading up: spaces removed and lower-cased, as ParsedHeadingInfo does.
	 */
	static String lowcaseHeadingKey(String heading) {
		return heading.replaceAll(" *", "").toLowerCase();
	}

	/**
	 * Creates the ImportAsHeading for column columnIndex. CsvImportException when there is no
	 * ImportAs for the heading (a null default in ParsedHeadingInfo).
	 */
	public static ImportAsHeading createFor(ImportAs importAs,
			int columnIndex,
			String heading,
			ImportAsResourceIdProvider resPro,
			LogProvider logProvider)
	throws CsvImportException
	{
		if (importAs == null) {
			throw new CsvImportException("No way to import column " + (columnIndex + 1) + ": '" + heading + "'");
		}
		return new ImportAsHeading(importAs, columnIndex, heading);
	}

	/**
	 * Converts the trimmed value of a column to the type of the field it is stored in: numbers,
	 * booleans (true/false, yes/no, y/n, 1/0), dates (yyyy-MM-dd), TraitLevel, TraitDataType,
	 * TraitFor and other enums (by name, any case). An empty value gives "" for a String field and
	 * null for other object fields; a field of primitive type needs a value.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object checkAndConvertValue(ImportAsHeading iasHeading,
			Class<?> itemClass,
			Field field,
			String value)
	throws CsvImportException
	{
		Class<?> type = field.getType();

		if (String.class == type) {
			return value;
		}

		if (value.isEmpty()) {
			if (type.isPrimitive()) {
				throw new CsvImportException("A value is required for " + iasHeading.heading);
			}
			return null;
		}

		if (int.class == type || Integer.class == type) {
			return Integer.valueOf(value);
		}
		if (long.class == type || Long.class == type) {
			return Long.valueOf(value);
		}
		if (double.class == type || Double.class == type) {
			return Double.valueOf(value);
		}
		if (float.class == type || Float.class == type) {
			return Float.valueOf(value);
		}
		if (boolean.class == type || Boolean.class == type) {
			for (String s : TRUE_VALUES) {
				if (s.equalsIgnoreCase(value)) {
					return Boolean.TRUE;
				}
			}
			for (String s : FALSE_VALUES) {
				if (s.equalsIgnoreCase(value)) {
					return Boolean.FALSE;
				}
			}
			throw new CsvImportException("Not a true/false value: '" + value + "'");
		}
		if (Date.class == type) {
			SimpleDateFormat df = new SimpleDateFormat(Trial.PLANTING_DATE_FORMAT);
			df.setLenient(false);
			try {
				return df.parse(value);
			} catch (ParseException e) {
				throw new CsvImportException("Not a date (" + Trial.PLANTING_DATE_FORMAT + "): '" + value + "'", e);
			}
		}
		if (TraitLevel.class == type) {
			return TraitLevel.lookup(value);
		}
		if (TraitDataType.class == type) {
			return TraitDataType.lookup(value);
		}
		if (TraitFor.class == type) {
			return TraitFor.traitForLookup(value.toUpperCase());
		}
		if (type.isEnum()) {
			return Enum.valueOf((Class<? extends Enum>) type, value.toUpperCase());
		}

		throw new CsvImportException("Cannot import a value into "
				+ itemClass.getSimpleName() + "." + field.getName() + " (" + type.getName() + ")");
	}

	public ImportAs importAsChosen;
	public final int headingColumnIndex;
	/**
	 * The heading as written in the file, trimmed.
	 */
	public final String heading;

	private ImportAsHeading(ImportAs importAs, int columnIndex, String heading) {
		this.importAsChosen = importAs;
		this.headingColumnIndex = columnIndex;
		this.heading = heading;
	}

	@Override
	public String toString() {
		return headingColumnIndex + ": '" + heading + "' as " + importAsChosen;
	}
}
