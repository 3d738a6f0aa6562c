/*
 * Tests FileUtility's comma-separated line splitter and its file copy, plus OrganismFileHelper
 * reading a CSV through that splitter. Inputs are written as UTF-8 files in a temporary folder.
 * readOrganismFileError turns a successful construction into null and a MissingFieldException into
 * its message.
 */
package com.evlarix.kdsmart.db;

import com.evlarix.daldb.MissingFieldException;
import com.evlarix.kdsmart.db.util.OrganismFileHelper;
import com.evlarix.kdsmart.kdxs.Kds2xServerMain;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FileUtilityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text) throws IOException {
		File f = tmp.newFile(name);
		// Written as UTF-8 bytes, so the text reaches the readers exactly as given.
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private String readOrganismFileError(File f) {
		try {
			new OrganismFileHelper(f, new Kds2xServerMain.ConsoleLogProvider());
			return null;
		} catch (MissingFieldException e) {
			return e.getMessage();
		}
	}

	/**
	 * OrganismFileHelper reads its headings and lines through the splitter: quoted headings are
	 * found, and a comma inside quotes does not shift the later columns.
	 */
	@Test
	public void organismFileIsSplitHonouringQuotes() throws IOException {
		String header = "\"PlotRow\",\"Note\",\"Col\"\n";
		assertEquals(null, readOrganismFileError(write("ok.csv", header + "1,\"a, b\",2\n")));

		String msg = readOrganismFileError(write("blank.csv", header + "1,\"a, b\",2\n3,\"c,d\",\n"));
		assertTrue(msg, msg.startsWith("Line#3: ") && msg.contains("PlotColumn") && !msg.contains("PlotRow"));

		// An empty file has no heading line: reported as missing headers, not a crash.
		msg = readOrganismFileError(write("empty.csv", ""));
		assertTrue(msg, msg.contains("Missing headers:"));
	}

	@Test
	public void splitUndoublesQuotesAndKeepsEmptyAndUntrimmedFields() {
		// Traced: " a " keeps its spaces. The quoted field loses its outer quotes and each doubled
		// quote becomes one. The two trailing commas yield two empty fields, four in all.
		assertArrayEquals(new String[] { " a ", "say \"hi\", x", "", "" },
				FileUtility.splitCommaSeparatedLine(" a ,\"say \"\"hi\"\", x\",,"));
		// An empty line yields one empty field, while null yields an empty array.
		assertArrayEquals(new String[] { "" }, FileUtility.splitCommaSeparatedLine(""));
		assertEquals(0, FileUtility.splitCommaSeparatedLine(null).length);
	}

	@Test
	public void copyFileReplacesTargetAndFailsForMissingSource() throws IOException {
		File from = write("db.sqlite", "new content");
		// The target starts longer than the source. The exact equality below shows the old content
		// is truncated, not partly overwritten.
		File to = write("backup.sqlite", "older and longer content");
		FileUtility.copyFile(from, to);
		assertEquals("new content", new String(Files.readAllBytes(to.toPath()), StandardCharsets.UTF_8));

		try {
			FileUtility.copyFile(new File(tmp.getRoot(), "absent.sqlite"), to);
			fail("copied a missing file");
		} catch (IOException expected) {
			// DatabaseBackupHelper turns this into a DatabaseBackupException
		}
	}
}
