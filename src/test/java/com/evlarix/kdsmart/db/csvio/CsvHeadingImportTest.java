/*
 * Checks how the CSV importer finds the heading line, maps each heading to an ImportAs, refuses
 * bad heading sets, and converts data lines into entities. Each case writes its CSV to a temporary
 * file and calls readUptoAndScanHeading through read. Cases that go on to read data pass a
 * Recorder to readRemainingLines and inspect what it was handed. Conversion of single values is
 * checked directly through checkAndConvertValue.
 */
package com.evlarix.kdsmart.db.csvio;

import static com.evlarix.kdsmart.db.csvio.ImportAsHeading.ImportAs.*;
import static org.junit.Assert.*;

import com.evlarix.kdsmart.db.KDSmartPreferencesProvider;
import com.evlarix.kdsmart.db.csvio.ImportAsHeading.ImportAs;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.TraitNameStyle;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.kdxs.Kds2xServerMain;
import com.evlarix.util.LogProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CsvHeadingImportTest {

	/**
	 * Shared with PlotIdentCollectorTest through static imports.
	 */
	static final LogProvider LOG = new Kds2xServerMain.ConsoleLogProvider();
	/**
	 * Gives no host heading for any ImportAs, so only the built-in headings match, and messages
	 * use built-in names such as "PlotRow".
	 */
	static final ImportAsResourceIdProvider RES = ias -> null;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the CSV as UTF-8 to a new temporary file and scans up to and including the heading
	 * line; the caller must close the returned info.
	 */
	private <T> ParsedHeadingInfo<T> read(CsvImportDefinition<T> def, ImportAsResourceIdProvider res, String csv) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), csv.getBytes(StandardCharsets.UTF_8));
		return def.readUptoAndScanHeading(new FileImportDataProvider(f), LOG, res);
	}

	/**
	 * Lists the ImportAs chosen for each recognised heading, in the order the headings were
	 * returned.
	 */
	private static List<ImportAs> chosen(ParsedHeadingInfo<?> phi) {
		List<ImportAs> result = new ArrayList<ImportAs>();
		for (ImportAsHeading h : phi.getImportAsHeadings()) {
			result.add(h.importAsChosen);
		}
		return result;
	}

	/**
	 * Passes only if reading the heading throws one of the two import exceptions and its message
	 * starts with the given text; closing inside the try means an accepted CSV still releases its
	 * file before the fail.
	 */
	private void assertRefused(CsvImportDefinition<?> def, ImportAsResourceIdProvider res, String csv, String message) throws Exception {
		try {
			read(def, res, csv).close();
			fail("accepted: " + csv);
		} catch (MissingHeadersException | CsvImportException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	@Test
	public void trialHeadingsMapIgnoringCaseAndSpacesWithTraitColumns() throws Exception {
		ParsedHeadingInfo<Plot> phi = read(CsvImportDefinition.IMPORT_TRIAL_PLOTS, RES,
				"My field trial,,\n"
				+ " plot id ,COLUMN,Row,block,Bar Code,trial name,Date:Height,Height,Leaf#2,Leaf #*,Tags#1,x#0,Leaf#01,\n"
				+ "1,1,1,1,b1,T1,2020-01-01,5,6,7,a,z,q\n");
		assertEquals(2, phi.getHeadingLineNumber());
		// The heading line has 14 cells, but the trailing empty cell gives no entry, so 13 are
		// listed. "Date:Height" is not imported, "#2" and "#*" mark specimen traits, "Tags#1" is
		// read as tags, and "x#0" and "Leaf#01" stay plot traits.
		assertEquals(Arrays.asList(PLOT_ID, PLOT_COLUMN, PLOT_ROW, PLOT_BLOCK, PLOT_BARCODE, TRIAL_NAME, DONT_IMPORT,
				TRAIT_FOR_PLOT, TRAIT_FOR_SPECIMEN, TRAIT_FOR_SPECIMEN, PLOT_TAGS, TRAIT_FOR_PLOT, TRAIT_FOR_PLOT), chosen(phi));
		// The plot-trait headings are Height at 7, x#0 at 11 and Leaf#01 at 12, so the third one
		// has the zero-based column index 12.
		assertEquals(12, phi.getImportAsHeadings(TRAIT_FOR_PLOT).get(2).headingColumnIndex);
		phi.close();
	}

	@Test
	public void traitsTagsAndSpecimensHeadingsMapToTheirImportAs() throws Exception {
		ParsedHeadingInfo<Trait> traits = read(CsvImportDefinition.IMPORT_TRAITS, RES,
				"Trait Name,ALIAS,description,data type,Level,Units,Rule,Colour\nht,h,d,INTEGER,plot,cm,,red\n");
		// "Colour" is not recognised, so eight headings give seven entries.
		assertEquals(Arrays.asList(TRAITS_TRAIT_NAME, TRAITS_TRAIT_ALIAS, TRAITS_TRAIT_DESCRIPTION, TRAITS_TRAIT_DATA_TYPE,
				TRAITS_TRAIT_LEVEL, TRAITS_TRAIT_UNIT, TRAITS_TRAIT_VAL_RULE), chosen(traits));
		traits.close();

		// "tag " matches the label heading once its spaces are trimmed.
		ParsedHeadingInfo<?> tags = read(CsvImportDefinition.IMPORT_TAGS, RES, "tag , DESCRIPTION\nA,first\n");
		assertEquals(Arrays.asList(TAGS_LABEL, TAGS_DESCRIPTION), chosen(tags));
		tags.close();

		// The host's display heading (without its "** " marker) is accepted as well as the built-in ones.
		ImportAsResourceIdProvider res = ias -> ias == PLOT_ROW ? "** Plot Line" : null;
		// "x" is taken as the column heading and "Note" is dropped. "plot line" matches the host
		// heading for PLOT_ROW, ignoring case.
		ParsedHeadingInfo<?> specimens = read(CsvImportDefinition.IMPORT_TRIAL_SPECIMENS, res, "x,plot line,Note\n1,2,n\n");
		assertEquals(Arrays.asList(PLOT_COLUMN, PLOT_ROW), chosen(specimens));
		specimens.close();
	}

	@Test
	public void missingRequiredHeadingThrowsNamingIt() throws Exception {
		// With no host heading, the message names the built-in "PlotRow"; with one, the message
		// uses the host text without its marker.
		assertRefused(CsvImportDefinition.IMPORT_TRIAL_SPECIMENS, RES, "Column,Note\n1,a\n", "Missing required heading: PlotRow");
		assertRefused(CsvImportDefinition.IMPORT_TRIAL_SPECIMENS, ias -> ias == PLOT_ROW ? "** Plot Line" : null,
				"Column,Row#\n1,a\n", "Missing required heading: Plot Line");
		assertRefused(CsvImportDefinition.IMPORT_TAGS, RES, "Label\nA\n", "Missing required heading: Description");
		assertRefused(CsvImportDefinition.IMPORT_TRAITS, RES, "Alias,Unit\na,b\n", "Missing required heading: TraitName");
		// No heading line at all.
		assertRefused(CsvImportDefinition.IMPORT_TRIAL_SPECIMENS, RES, "a,b\n1,2\n", "Missing required headings: PlotColumn,PlotRow");
	}

	@Test
	public void duplicateHeadingOrNoDataIsReported() throws Exception {
		// "Column" and "col" both map to PlotColumn, so the heading line is refused.
		assertRefused(CsvImportDefinition.IMPORT_TRIAL_PLOTS, RES, "Column,col,Row\n1,1,1\n", "Duplicate headings: PlotColumn");
		// "Tag" is another heading for the label.
		assertRefused(CsvImportDefinition.IMPORT_TAGS, RES, "Label,Tag,Description\na,a,d\n", "Duplicate headings: Label");
		// "Name" is another heading for the trait name.
		assertRefused(CsvImportDefinition.IMPORT_TRAITS, RES, "Name,TraitName\na,b\n", "Duplicate headings: TraitName");
		// A valid heading with no line after it is refused; the message goes on past this prefix.
		assertRefused(CsvImportDefinition.IMPORT_TAGS, RES, "Label,Description\n", "No data lines found in ");
	}

	/** Records what the consumer is handed; cancels after the line cancelAtLine when it is set. */
	static class Recorder<T> implements ParsedHeadingInfo.ItemConsumer<T> {
		/**
		 * Line number of each consumed item, in the order received.
		 */
		final List<Integer> lines = new ArrayList<Integer>();
		final List<T> items = new ArrayList<T>();
		final List<ImportAsInfo> infos = new ArrayList<ImportAsInfo>();
		/**
		 * The per-column values handed over with each item.
		 */
		final List<Map<Integer, String>> rest = new ArrayList<Map<Integer, String>>();
		/**
		 * Kept from setAllFieldsByName so a case can check which fields the reader exposes.
		 */
		Map<Class<?>, Map<String, Field>> fields;
		/**
		 * Only called when a line number equals cancelAtLine, so cases that leave this null keep
		 * cancelAtLine at 0, which no data line in their CSV gets.
		 */
		ParsedHeadingInfo<T> cancel;
		int cancelAtLine;

		@Override
		public ImportError consumeItem(LogProvider log, int lineNumber, T item, ImportAsInfo info, int sampleGroupId,
				Map<Integer, String> valueByColumnIndex, KDSmartPreferencesProvider prefs) {
			lines.add(lineNumber);
			items.add(item);
			infos.add(info);
			rest.add(valueByColumnIndex);
			if (lineNumber == cancelAtLine) {
				cancel.cancelRequested();
			}
			// Returning null reports no problem, so reading goes on to the next line.
			return null;
		}

		@Override
		public void setAllFieldsByName(Map<Class<?>, Map<String, Field>> allFieldsByName) {
			fields = allFieldsByName;
		}
	}

	@Test
	public void readRemainingLinesSetsConvertedFieldsAndSkipsBlankLines() throws Exception {
		ParsedHeadingInfo<Plot> phi = read(CsvImportDefinition.IMPORT_TRIAL_PLOTS, RES,
				"PlotId,Column,Row,Block,Barcode,Trial,Height,Leaf#2,Specimens\n"
				+ "1,2,3,4,b1,T1,5.5,6,2\n"
				+ "\n"
				+ " , ,,,,,, ,\n"
				+ ", 3 ,4,0, b2 ,T1, 7 ,,0\n");
		Recorder<Plot> r = new Recorder<Plot>();
		// Returns null once every data line has been consumed without error.
		assertNull(phi.readRemainingLines(r, null, LOG, 0, null));

		assertEquals(Arrays.asList(2, 5), r.lines);
		Plot p = r.items.get(0);
		assertEquals(Arrays.<Object>asList(1, 2, 3, 4, "b1"),
				Arrays.<Object>asList(p.getUserPlotId(), p.getPlotColumn(), p.getPlotRow(), p.getPlotBlock(), p.getBarcode()));
		p = r.items.get(1);
		// The empty PlotId gives null, the spaces around " 3 " and " b2 " are trimmed, and block 0
		// is kept as 0.
		assertEquals(Arrays.<Object>asList(null, 3, 4, 0, "b2"),
				Arrays.<Object>asList(p.getUserPlotId(), p.getPlotColumn(), p.getPlotRow(), p.getPlotBlock(), p.getBarcode()));

		// Trial and specimen-count values come in the ImportAsInfo; only the trait columns stay in the map.
		ImportAsInfo info = r.infos.get(0);
		// The trial name is not passed in the column map but through the ImportAsInfo.
		assertEquals("T1", info.getValue(TRIAL_NAME));
		assertEquals("2", info.valueByIasHeading.get(info.specimenCountImportAsHeading));
		Map<Integer, String> traits = new HashMap<Integer, String>();
		traits.put(6, "7");
		traits.put(7, "");
		assertEquals(traits, r.rest.get(1));
		// The field map covers Trial as well as Plot and is keyed by field name.
		assertTrue(r.fields.get(Trial.class).containsKey(Trial.FIELD_NAME_PLANTING_DATE));
	}

	@Test
	public void invalidValueIsReportedWithItsLineNumber() throws Exception {
		Recorder<Plot> r = new Recorder<Plot>();
		ImportError e = read(CsvImportDefinition.IMPORT_TRIAL_PLOTS, RES, "Column,Row\n1,1\n2,x\n3,3\n")
				.readRemainingLines(r, null, LOG, 0, null);
		assertEquals(Arrays.<Object>asList(3, "Invalid Value", "x", PLOT_ROW, 1),
				Arrays.<Object>asList(e.lineNumber, e.message, e.valueString, e.importAsHeading.importAsChosen, r.items.size()));
		assertTrue(e.isError());

		// An empty value for an int field, after a blank line that still counts.
		e = read(CsvImportDefinition.IMPORT_TRIAL_PLOTS, RES, "Column,Row\n1,1\n\n2,\n")
				.readRemainingLines(new Recorder<Plot>(), null, LOG, 0, null);
		assertEquals(Arrays.<Object>asList(4, "Invalid Value", PLOT_ROW),
				Arrays.<Object>asList(e.lineNumber, e.message, e.importAsHeading.importAsChosen));

		// A bad first data line stops at once.
		r = new Recorder<Plot>();
		e = read(CsvImportDefinition.IMPORT_TRIAL_PLOTS, RES, "Column,Row\nx,1\n2,2\n").readRemainingLines(r, null, LOG, 0, null);
		assertEquals(2, e.lineNumber);
		assertTrue(r.items.isEmpty());
	}

	@Test
	public void cancelStopsReadingBeforeTheNextLine() throws Exception {
		ParsedHeadingInfo<Plot> phi = read(CsvImportDefinition.IMPORT_TRIAL_PLOTS, RES, "Column,Row\n1,1\n1,2\n1,3\n1,4\n");
		Recorder<Plot> r = new Recorder<Plot>();
		r.cancel = phi;
		r.cancelAtLine = 3;
		ImportError e = phi.readRemainingLines(r, null, LOG, 0, null);
		assertEquals(Arrays.asList(2, 3), r.lines);
		assertEquals(Arrays.<Object>asList(4, "Cancelled", true), Arrays.<Object>asList(e.lineNumber, e.message, e.isError()));
	}

	@Test
	public void valuesConvertToDatesBooleansAndEnums() throws Exception {
		// One heading serves for every field below; the type of each result follows the Field
		// passed, not this heading's ImportAs.
		ImportAsHeading h = ImportAsHeading.createFor(TRIAL_PLANTING_DATE, 0, "PlantingDate", RES, LOG);
		Field date = Trial.class.getDeclaredField("trialPlantingDate");
		Field used = TraitInstance.class.getDeclaredField("usedForScoring");
		Field level = Trait.class.getDeclaredField("traitLevel");
		// Dates are read as yyyy-MM-dd, and an empty date gives null.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2021-03-04"), convert(h, date, "2021-03-04"));
		assertNull(convert(h, date, ""));
		// Booleans accept words, single letters and digits, ignoring case.
		assertEquals(Arrays.<Object>asList(true, true, false, false),
				Arrays.asList(convert(h, used, "Yes"), convert(h, used, "1"), convert(h, used, "n"), convert(h, used, "FALSE")));
		// "s" and "trialunit" are accepted for trait levels, and enum constant names match
		// ignoring case.
		assertEquals(TraitLevel.SPECIMEN, convert(h, level, "s"));
		assertEquals(TraitLevel.PLOT, convert(h, level, "trialunit"));
		assertEquals(TraitDataType.INTEGER, convert(h, Trait.class.getDeclaredField("traitDataType"), "integer"));
		assertEquals(TraitNameStyle.TRAILING_COLON, convert(h, Trial.class.getDeclaredField("traitNameStyle"), "trailing_colon"));
		// An empty String field stays "" rather than null.
		assertEquals("", convert(h, Trait.class.getDeclaredField("traitName"), ""));
		// Refused: an impossible date is not rolled over, a boolean that is neither true nor false
		// fails, an unknown level fails, and an empty boolean fails even though an empty date is
		// accepted.
		for (Object[] bad : new Object[][] { { date, "2021-02-30" }, { used, "maybe" }, { level, "leaf" }, { used, "" } }) {
			try {
				convert(h, (Field) bad[0], (String) bad[1]);
				fail("converted " + bad[1]);
			} catch (Exception expected) {
			}
		}
	}

	private static Object convert(ImportAsHeading h, Field f, String value) throws CsvImportException {
		// Uses the class that declares the field as the entity class.
		return ImportAsHeading.checkAndConvertValue(h, f.getDeclaringClass(), f, value);
	}
}
