/*
 * Checks how PlotIdentCollector finds duplicate and missing plot identifiers while a trial CSV is
 * read. importPlots scans the heading and hands it to the collector before any line is read, then
 * feeds each parsed Plot and its trial name to collectPlotIdentifiers. The collector's ImportError
 * is the one the reader returns. Errors stop the import, while warnings (isError false) are kept
 * and returned after the remaining lines are read. A collector can be reused across imports, and
 * its state carries over between them.
 */
package com.evlarix.kdsmart.db.csvio;

import static com.evlarix.kdsmart.db.csvio.CsvHeadingImportTest.LOG;
import static com.evlarix.kdsmart.db.csvio.CsvHeadingImportTest.RES;
import static org.junit.Assert.*;

import com.evlarix.kdsmart.db.KDSmartPreferencesProvider;
import com.evlarix.kdsmart.db.csvio.ImportAsHeading.ImportAs;
import com.evlarix.kdsmart.db.csvio.PlotIdentCollector.BarcodeCheck;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.util.LogProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Plots read from a trial CSV are handed to the collector per line, as the trial import consumer does.
 */
public class PlotIdentCollectorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * initialiseUsing must see the parsed heading before lines are read, so the collector knows
	 * which identifier columns are present.
	 */
	private ImportError importPlots(final PlotIdentCollector collector, final BarcodeCheck check, String csv) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), csv.getBytes(StandardCharsets.UTF_8));
		ParsedHeadingInfo<Plot> phi = CsvImportDefinition.IMPORT_TRIAL_PLOTS.readUptoAndScanHeading(new FileImportDataProvider(f), LOG, RES);
		collector.initialiseUsing(phi);
		return phi.readRemainingLines(new ParsedHeadingInfo.ItemConsumer<Plot>() {
			@Override
			public ImportError consumeItem(LogProvider log, int lineNumber, Plot plot, ImportAsInfo info, int sampleGroupId,
					Map<Integer, String> valueByColumnIndex, KDSmartPreferencesProvider prefs) {
				// Without a Trial column every plot is put in one trial named "T".
				String trial = info.getValue(ImportAs.TRIAL_NAME);
				return collector.collectPlotIdentifiers(lineNumber, plot, trial == null ? "T" : trial, check, log);
			}

			@Override
			public void setAllFieldsByName(Map<Class<?>, Map<String, Field>> allFieldsByName) {
			}
		}, null, LOG, 0, null);
	}

	/**
	 * Checks the line, the error flag and the value string exactly, and the message only by its
	 * prefix.
	 */
	private static void assertReported(ImportError e, int line, boolean isError, String message, String value) {
		assertNotNull("nothing reported", e);
		assertEquals(Arrays.<Object>asList(line, isError, value), Arrays.<Object>asList(e.lineNumber, e.isError(), e.valueString));
		assertTrue(e.message, e.message.startsWith(message));
	}

	@Test
	public void duplicatePlotIdInOneTrialIsAnError() throws Exception {
		// Messages use the host's heading without its "** " marker.
		PlotIdentCollector c = new PlotIdentCollector(ias -> ias == ImportAs.PLOT_ID ? "** Plot Number" : null);
		// Missing ids are not checked, and the same id may be used in another trial.
		ImportError e = importPlots(c, BarcodeCheck.ERROR_IF_BARCODE_PROBLEM, "Trial,PlotId\nA,1\nA,\nB,1\nA,\nA,2\nA,1\n");
		assertReported(e, 7, true, "Duplicate Plot Number: '1'", null);

		// A barcode alone does not identify plots.
		e = importPlots(new PlotIdentCollector(RES), BarcodeCheck.ERROR_IF_BARCODE_PROBLEM, "Barcode\nb1\n");
		// With only a Barcode column, the first data line is refused.
		assertReported(e, 2, true, "No Plot Identifiers used", null);
	}

	@Test
	public void duplicateColumnAndRowInOneTrialIsAnError() throws Exception {
		PlotIdentCollector c = new PlotIdentCollector(RES);
		ImportError e = importPlots(c, BarcodeCheck.ERROR_IF_BARCODE_PROBLEM, "Trial,Column,Row\nA,1,1\nA,1,2\nB,1,1\nA,1,1\n");
		// No Block column, so positions are checked per trial only.
		assertFalse(c.isUsingPlotBlock());
		assertReported(e, 5, true, "Duplicate (PlotColumn,PlotRow) In Trial A: 1,1", "1,1");
	}

	@Test
	public void duplicatePositionWithinOneBlockIsAnError() throws Exception {
		PlotIdentCollector c = new PlotIdentCollector(RES);
		// The same position may be in different blocks; a negative block is not checked.
		ImportError e = importPlots(c, BarcodeCheck.ERROR_IF_BARCODE_PROBLEM, "Block,Column,Row\n1,1,1\n2,1,1\n-1,1,1\n-1,1,1\n1,1,1\n");
		assertTrue(c.isUsingPlotBlock());
		assertReported(e, 6, true, "Duplicate (PlotColumn,PlotRow): 1,1 for Block 1", "1,1");
		// Blocks 1 and 2 are the largest seen; the -1 rows do not raise the maximum.
		assertEquals(2, c.getPlotIdentSummary(true, "T").blockRange.getMaximum());

		// A block needs both column and row.
		e = importPlots(new PlotIdentCollector(RES), BarcodeCheck.ERROR_IF_BARCODE_PROBLEM, "Block,Column\n1,1\n");
		assertReported(e, 2, true, "No X and Y for Block", null);
	}

	@Test
	public void emptyAndDuplicateBarcodesGiveRestartWarnings() throws Exception {
		BarcodeCheck check = BarcodeCheck.ERROR_IF_BARCODE_PROBLEM;
		ImportError e = importPlots(new PlotIdentCollector(RES), check, "Column,Row,Barcode\n1,1,b1\n1,2,\n");
		// An empty barcode is only a warning, reported at its line with the value "1,2".
		assertReported(e, 3, false, "Barcode for: PlotColumn 1,PlotRow 2 is not defined", "1,2");

		// Barcodes must be unique across trials.
		String twoTrials = "Trial,Column,Row,Barcode\nA,1,1,b1\nB,1,1,b1\n";
		assertReported(importPlots(new PlotIdentCollector(RES), check, twoTrials), 3, false, "Duplicate (Barcode b1", "1,1");
		assertNull(importPlots(new PlotIdentCollector(RES), BarcodeCheck.NO_BARCODE_CHECK_ERROR, twoTrials));

		// A warning on the first line is held while the rest is read.
		e = importPlots(new PlotIdentCollector(RES), check, "Column,Row,Barcode\n1,1,\n1,2,b2\n");
		assertReported(e, 2, false, "Barcode for: PlotColumn 1,PlotRow 1 is not defined", "1,1");

		// With blocks, a row refused for its position still claims its barcode.
		PlotIdentCollector c = new PlotIdentCollector(RES);
		// The second row is refused for its position, but its barcode b2 is still recorded in c.
		e = importPlots(c, check, "Block,Column,Row,Barcode\n1,1,1,b1\n1,1,1,b2\n");
		assertReported(e, 3, true, "Duplicate (PlotColumn,PlotRow): 1,1 for Block 1", "1,1");
		e = importPlots(c, check, "Block,Column,Row,Barcode\n1,2,1,b3\n1,2,2,b2\n1,3,3,\n");
		assertReported(e, 3, false, "Duplicate Barcode 'b2' for: PlotColumn,PlotRow 2,2 , Block 1", "2,2:1");
		e = importPlots(c, check, "Block,Column,Row,Barcode\n1,4,1,b4\n1,3,3,\n");
		assertReported(e, 3, false, "Barcode for PlotColumn,PlotRow: 3,3 , Block 1 is not defined", "3,3:1");
	}
}
