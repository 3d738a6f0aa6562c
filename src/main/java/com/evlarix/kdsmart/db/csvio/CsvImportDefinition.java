package com.evlarix.kdsmart.db.csvio;

import au.com.bytecode.opencsv.CSVParser;
import au.com.bytecode.opencsv.CSVReader;

import com.evlarix.kdsmart.db.AbstractKDSmartDatabase;
import com.evlarix.kdsmart.db.csvio.ImportAsHeading.For;
import com.evlarix.kdsmart.db.csvio.ImportAsHeading.ImportAs;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.util.LogProvider;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * What each kind of CSV import reads, and the reader of its heading line.
 * <p>
 * readUptoAndScanHeading skips any lines before the heading line (the first line with a heading
 * the import knows), maps the headings to their ImportAs, checks the headings and returns a
 * ParsedHeadingInfo positioned to read the remaining data lines.
 */
public final class CsvImportDefinition<T> {

	/**
	 * Plots of one or more trials. Any heading not known for the import is a trait scored on the
	 * plot, or on specimens when it ends in "#n" or "#*"; the "Date:" columns of an exported trial
	 * are skipped.
	 */
	public static final CsvImportDefinition<Plot> IMPORT_TRIAL_PLOTS = new CsvImportDefinition<Plot>(
			Plot.class, For.IMPORT_TRIAL,
			Arrays.<Class<?>>asList(Plot.class, Trial.class),
			Collections.singletonList(Pattern.compile("^Date:.*", Pattern.CASE_INSENSITIVE)),
			ImportAs.TRAIT_FOR_PLOT);

	/**
	 * Specimens located in the plots of an existing trial by their column and row.
	 */
	public static final CsvImportDefinition<Specimen> IMPORT_TRIAL_SPECIMENS = new CsvImportDefinition<Specimen>(
			Specimen.class, For.IMPORT_SPECIMENS,
			Collections.<Class<?>>emptyList(), Collections.<Pattern>emptyList(), null,
			ImportAs.PLOT_COLUMN, ImportAs.PLOT_ROW);

	public static final CsvImportDefinition<Trait> IMPORT_TRAITS = new CsvImportDefinition<Trait>(
			Trait.class, For.IMPORT_TRAITS,
			Collections.<Class<?>>emptyList(), Collections.<Pattern>emptyList(), null,
			ImportAs.TRAITS_TRAIT_NAME);

	public static final CsvImportDefinition<Tag> IMPORT_TAGS = new CsvImportDefinition<Tag>(
			Tag.class, For.IMPORT_TAGS,
			Collections.<Class<?>>emptyList(), Collections.<Pattern>emptyList(), null,
			ImportAs.TAGS_LABEL, ImportAs.TAGS_DESCRIPTION);

	private final Class<T> targetClass;
	private final For forWhat;
	private final List<Class<?>> secondaryClasses;
	private final List<Pattern> traitHeadingPatternsToIgnore;
	private final ImportAs defaultImportAs;
	private final ImportAs[] requiredHeadings;

	private CsvImportDefinition(Class<T> targetClass,
			For forWhat,
			List<Class<?>> secondaryClasses,
			List<Pattern> traitHeadingPatternsToIgnore,
			ImportAs defaultImportAs,
			ImportAs... requiredHeadings)
	{
		this.targetClass = targetClass;
		this.forWhat = forWhat;
		this.secondaryClasses = secondaryClasses;
		this.traitHeadingPatternsToIgnore = traitHeadingPatternsToIgnore;
		this.defaultImportAs = defaultImportAs;
		this.requiredHeadings = requiredHeadings;
	}

	/**
	 * Reads the data once to count its lines, then again up to and including the heading line and
	 * the first data line.
	 *
	 * @throws MissingHeadersException when a required heading is missing
	 * @throws CsvImportException when the data cannot be read, has no heading line or no data
	 *             line, or a heading appears more than once
	 */
	public ParsedHeadingInfo<T> readUptoAndScanHeading(ImportDataProvider dataProvider,
			LogProvider logProvider,
			ImportAsResourceIdProvider resPro)
	throws CsvImportException, MissingHeadersException
	{
		Map<String, ImportAs> importAsByLowcaseHeading = new HashMap<String, ImportAs>();
		for (ImportAs ias : ImportAs.collect(forWhat)) {
			for (String hdg : ias.getMatchingHeadings(resPro)) {
				importAsByLowcaseHeading.put(ImportAsHeading.lowcaseHeadingKey(hdg), ias);
			}
		}

		int totalCsvLineCount = countLines(dataProvider);

		CSVReader csvReader = openCsvReader(dataProvider);
		// Once the ParsedHeadingInfo exists it owns the reader and closes it.
		ParsedHeadingInfo<T> phi = null;
		boolean ok = false;
		try {
			int lineNumber = 0;
			String[] headings = null;
			String[] values;
			while (headings == null && null != (values = csvReader.readNext())) {
				++lineNumber;
				for (String v : values) {
					if (importAsByLowcaseHeading.containsKey(ImportAsHeading.lowcaseHeadingKey(v.trim()))) {
						headings = values;
						break;
					}
				}
			}
			if (headings == null) {
				if (requiredHeadings.length > 0) {
					throw new MissingHeadersException(getHeadingNames(resPro, Arrays.asList(requiredHeadings)));
				}
				throw new CsvImportException("No heading line found in " + dataProvider.getDataName());
			}

			String[] firstDataLineValues = csvReader.readNext();

			phi = ParsedHeadingInfo.create(targetClass,
					new LinkedHashSet<Class<?>>(secondaryClasses),
					totalCsvLineCount,
					traitHeadingPatternsToIgnore,
					importAsByLowcaseHeading,
					getAllFieldsByName(),
					lineNumber, headings,
					firstDataLineValues == null ? new String[0] : firstDataLineValues,
					csvReader,
					defaultImportAs,
					resPro,
					logProvider);

			List<ImportAs> missing = new ArrayList<ImportAs>();
			for (ImportAs req : requiredHeadings) {
				if (phi.getImportAsHeadings(req).isEmpty()) {
					missing.add(req);
				}
			}
			if (! missing.isEmpty()) {
				throw new MissingHeadersException(getHeadingNames(resPro, missing));
			}

			ImportError duplicates = AbstractKDSmartDatabase.checkRequiredHeadings(forWhat, resPro, phi);
			if (duplicates != null) {
				throw new CsvImportException(duplicates.message);
			}

			if (firstDataLineValues == null) {
				throw new CsvImportException("No data lines found in " + dataProvider.getDataName());
			}

			ok = true;
			return phi;
		}
		catch (IOException e) {
			throw new CsvImportException("Unable to read " + dataProvider.getDataName(), e);
		}
		finally {
			if (phi == null) {
				closeQuietly(csvReader);
			}
			else if (! ok) {
				phi.close();
			}
		}
	}

	/**
	 * The heading names for messages, without any leading '*' marker.
	 */
	private static List<String> getHeadingNames(ImportAsResourceIdProvider resPro, List<ImportAs> list) {
		List<String> result = new ArrayList<String>();
		for (ImportAs ias : list) {
			result.add(ias.getString(resPro).replaceAll("^\\*+ ", ""));
		}
		return result;
	}

	/**
	 * The fields, made accessible, of the target and secondary classes, including inherited ones.
	 * A field declared in a subclass hides one of the same name in a superclass.
	 */
	private Map<Class<?>, Map<String, Field>> getAllFieldsByName() {
		Map<Class<?>, Map<String, Field>> result = new HashMap<Class<?>, Map<String, Field>>();
		List<Class<?>> classes = new ArrayList<Class<?>>(secondaryClasses);
		classes.add(targetClass);
		for (Class<?> c : classes) {
			Map<String, Field> fieldsByName = new HashMap<String, Field>();
			for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
				for (Field field : k.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) || fieldsByName.containsKey(field.getName())) {
						continue;
					}
					field.setAccessible(true);
					fieldsByName.put(field.getName(), field);
				}
			}
			result.put(c, fieldsByName);
		}
		return result;
	}

	private static CSVReader openCsvReader(ImportDataProvider dataProvider) throws CsvImportException {
		try {
			// No escape character, so a backslash in a value is kept as it is.
			return new CSVReader(dataProvider.openReader(),
					CSVParser.DEFAULT_SEPARATOR, CSVParser.DEFAULT_QUOTE_CHARACTER, CSVParser.NULL_CHARACTER);
		} catch (IOException e) {
			throw new CsvImportException("Unable to open " + dataProvider.getDataName(), e);
		}
	}

	/**
	 * Counts CSV records, so a quoted value spanning several lines counts once.
	 */
	private static int countLines(ImportDataProvider dataProvider) throws CsvImportException {
		CSVReader reader = openCsvReader(dataProvider);
		try {
			int count = 0;
			while (reader.readNext() != null) {
				++count;
			}
			return count;
		} catch (IOException e) {
			throw new CsvImportException("Unable to read " + dataProvider.getDataName(), e);
		}
		finally {
			closeQuietly(reader);
		}
	}

	private static void closeQuietly(CSVReader reader) {
		try {
			reader.close();
		} catch (IOException ignore) {
		}
	}
}
