/*
 * Tests the checks that the OrganismFileHelper constructor runs on small CSV files written into a
 * temporary folder. Files whose headings include the plot row and plot column, or their synonyms,
 * are accepted. A required heading that appears twice is reported through the log provider's e()
 * method. A missing heading, or a blank required value, makes the constructor throw
 * MissingFieldException with a message naming the file or line.
 */
package com.evlarix.kdsmart.db.util;

import static org.junit.Assert.*;

import com.evlarix.daldb.MissingFieldException;
import com.evlarix.kdsmart.kdxs.Kds2xServerMain;
import com.evlarix.util.LogProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OrganismFileHelperTest {

	private static final LogProvider LOG = new Kds2xServerMain.ConsoleLogProvider();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String csv) throws Exception {
		File f = tmp.newFile(name);
		// Writes the CSV text as UTF-8 bytes.
		Files.write(f.toPath(), csv.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private void assertRefused(File f, String message) {
		try {
			// The constructor alone does the checking, so reaching fail() means the file was
			// accepted.
			new OrganismFileHelper(f, LOG);
			fail("accepted " + f.getName());
		} catch (MissingFieldException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void acceptsRequiredHeadingsAndTheirSynonyms() throws Exception {
		// A blank optional Note and a blank organism value are allowed.
		new OrganismFileHelper(write("a.csv", "PlotRow,PlotColumn,Note,Height\n1,2,,5\n2,3,x,\n"), LOG);
		// Headings match regardless of case: "plotrow" is the row heading and "RANGE" stands for
		// the plot column.
		new OrganismFileHelper(write("b.csv", "Height,plotrow,RANGE,OrganismNote\n5,1,2,\n"), LOG);
		new OrganismFileHelper(write("c.csv", "Col,PLOTROW\n1,1\n"), LOG);
		// The synonyms come back in lower case. A heading that is not required, such as Height,
		// has none.
		assertEquals(Arrays.asList("col", "range"), Arrays.asList(OrganismFileHelper.getSynonyms("plotcolumn")));
		assertEquals(0, OrganismFileHelper.getSynonyms("Height").length);
	}

	@Test
	public void logsARepeatedRequiredHeading() throws Exception {
		final List<String> errors = new ArrayList<>();
		// Col is a synonym of PlotColumn, so the column heading appears twice. This is logged
		// through e() instead of refusing the file.
		new OrganismFileHelper(write("r.csv", "PlotRow,PlotColumn,Col\n1,2,3\n"), new Kds2xServerMain.ConsoleLogProvider() {
			@Override public void e(String tag, String msg) { errors.add(msg); }
		});
		assertEquals(Arrays.asList("Repeated headers:\nPlotColumn: PlotColumn Col"), errors);
	}

	@Test
	public void refusesMissingHeadingOrBlankRequiredValue() throws Exception {
		assertRefused(write("d.csv", "PlotRow,Note\n1,a\n"), "d.csv: Missing headers: PlotColumn");
		// The first bad line (the heading is line 1) rejects the file; a short line has blank trailing values.
		assertRefused(write("e.csv", "PlotRow,PlotColumn,Note\n1,1,\n2,,x\n,1\n"), "Line#3: Missing header values for: PlotColumn");
		assertRefused(write("f.csv", "PlotColumn,PlotRow\n1,1\n2\n"), "Line#3: Missing header values for: PlotRow");
	}
}
