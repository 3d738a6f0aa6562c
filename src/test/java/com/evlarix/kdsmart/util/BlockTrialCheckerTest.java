/*
 * Tests BlockTrialChecker against a fresh SQLite database file for each test. Each test builds a
 * trial with the trial helper, runs one of the checker's clean methods and checks the right()
 * result of what it returns. It then compares the raw PlotBlock column, the remaining plot
 * attributes and the stored plot ident summary through state. The database is opened before each
 * test and shut down after it, while sql opens its own JDBC connection on the same file to read
 * and change rows outside the KDSmartDatabase API.
 */
package com.evlarix.kdsmart.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotIdentOption;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.util.ItemConsumerHelper;
import com.evlarix.kdsmart.kdxs.Kds2xServerMain;
import com.evlarix.kdsmart.scoring.IntRange;

public class BlockTrialCheckerTest {

	static {
		// Set in a static block so the ORMLite log level is in place before the first database is
		// opened, keeping routine logging out of the test output.
		System.setProperty("com.j256.ormlite.logger.level", "ERROR");
	}

	/**
	 * TemporaryFolder gives each test its own directory and removes it afterwards, so every test
	 * starts from a new database file.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private java.io.File file;
	private KDSmartDatabase db;
	private BlockTrialChecker checker;

	@Before
	public void open() throws Exception {
		file = tmp.newFile("blocks.db");
		db = Kds2xServerMain.openDatabase(file, "SN1", new Kds2xServerMain.ConsoleLogProvider());
		checker = new BlockTrialChecker(db);
	}

	@After
	public void shutdown() {
		db.shutdown();
	}

	/** Plots 1..n identified by plot id, with values for "Rep" (but not null ones), "BlockX" and "Variety". */
	private Trial trial(String name, PlotIdentOption option, String repAlias, String... blocks) throws Exception {
		Trial t = new Trial();
		t.setTrialName(name);
		// The plot id range runs from 1 to the number of blocks; six blocks give 1..6, which the
		// first test later reads back as "P1..6".
		IntRange ids = new IntRange();
		ids.add(1);
		ids.add(blocks.length);
		t.setPlotIdentSummary(PlotIdentSummary.createForXY(ids, null, null));
		t.setPlotIdentOption(option);
		// The trial is saved first so getTrialId holds the id that the attributes and plots below
		// are linked to.
		db.saveTrial(t, null, false);
		ItemConsumerHelper helper = db.getItemConsumerHelper();
		List<PlotAttribute> attributes = new ArrayList<>();
		for (String attributeName : new String[] { "Rep", "BlockX", "Variety" }) {
			PlotAttribute pa = new PlotAttribute();
			pa.setTrialId(t.getTrialId());
			pa.setPlotAttributeName(attributeName);
			// Only the first attribute, Rep, gets repAlias. With "block" as the alias
			// cleanImportedBlockTrial finds the block attribute by itself, but with null
			// cleanBlockTrial reports CANT_FIND_BLOCK_PA until the attribute is passed in.
			pa.setPlotAttributeAlias(attributes.isEmpty() ? repAlias : null);
			helper.createNewItemInDatabase(PlotAttribute.class, pa);
			attributes.add(pa);
		}
		for (int n = 0; n < blocks.length; ++n) {
			Plot p = new Plot();
			p.setTrialId(t.getTrialId());
			p.setUserPlotId(n + 1);
			db.savePlot(p, false);
			// Values follow the attribute order: Rep gets the block string, BlockX is always "1"
			// and Variety is "V" plus the zero-based plot index.
			String[] values = { blocks[n], "1", "V" + n };
			for (int i = 0; i < 3; ++i) {
				PlotAttributeValue pav = new PlotAttributeValue();
				pav.setTrialId(t.getTrialId());
				pav.setPlotId(p.getPlotId());
				pav.setAttributeId(attributes.get(i).getPlotAttributeId());
				pav.setAttributeValue(values[i]);
				// A null block means no Rep value row is created, which is how the third
				// bad-values case leaves its second plot without a block.
				if (values[i] != null) {
					helper.createNewItemInDatabase(PlotAttributeValue.class, pav);
				}
			}
		}
		return t;
	}

	/** Runs the SQL on the file; a query gives its first column's values. */
	private String sql(String sql) throws Exception {
		// Opens a separate connection to the file by path on each call; try-with-resources closes
		// it and the statement.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
				Statement st = c.createStatement()) {
			StringBuilder sb = new StringBuilder();
			// execute returns false for an UPDATE, so rs starts null and the result is "". For a
			// SELECT each row's first column is added with a trailing space, e.g. "1 1 2 ".
			for (ResultSet rs = st.execute(sql) ? st.getResultSet() : null; rs != null && rs.next();) {
				sb.append(rs.getString(1)).append(' ');
			}
			return sb.toString();
		}
	}

	/** Each plot's block, then the trial's plot attributes and its stored summary. */
	private String state(Trial t) throws Exception {
		// Block values each followed by a space, then the attribute list's toString, a space and
		// the summary string, e.g. "1 1 2 2 3 3 " + "[Variety]" + " " + "P1..6,BR1..3".
		return sql("SELECT PlotBlock FROM Plot WHERE TrialId = " + t.getTrialId())
				+ db.getAllPlotAttributesForTrial(t.getTrialId()) + " " + db.readPlotIdentSummaryStringFromDb(t);
	}

	@Test
	public void blockNumbersMoveFromTheAttributeOntoThePlots() throws Exception {
		Trial t = trial("Imported", PlotIdentOption.BLOCK_BYX, "block", "1", "1", "2", "2", "3", "3");
		// After the import clean, each plot carries its block, Rep and BlockX are removed so only
		// Variety remains, and the summary gains BR1..3, the lowest and highest block.
		assertSame(BlockTrialCheckResult.IMPORT_SUCCESFULL, checker.cleanImportedBlockTrial(t, null).right());
		assertEquals("1 1 2 2 3 3 [Variety] P1..6,BR1..3", state(t));
		// A second clean of the same trial is skipped.
		assertSame(BlockTrialCheckResult.SKIP_TRIAL, checker.cleanImportedBlockTrial(t, null).right());
	}

	@Test
	public void oldBlockSummariesAreCleanedWithTheChosenAttribute() throws Exception {
		Trial t = trial("Old", PlotIdentOption.PLOT_ID, null, "4", "0");
		// The summary built by createForXY has no block part, so the checker skips this PLOT_ID
		// trial.
		assertSame(BlockTrialCheckResult.SKIP_TRIAL, checker.cleanBlockTrial(t, null).right());
		// Overwrites the summary of every row in Trial (only this one exists). The changed result
		// shows the checker now treats the trial as a block trial but cannot find the attribute
		// without an alias.
		sql("UPDATE Trial SET PlotIdentSummary = 'B,P1..2'");
		assertSame(BlockTrialCheckResult.CANT_FIND_BLOCK_PA, checker.cleanBlockTrial(t, null).right());
		// Index 0 is Rep, the first attribute the helper created.
		PlotAttribute rep = db.getAllPlotAttributesForTrial(t.getTrialId()).get(0);
		assertSame(BlockTrialCheckResult.IMPORT_SUCCESFULL, checker.cleanBlockTrial(t, rep).right());
		// BR0..4 spans the blocks 0 and 4, so 0 is accepted as a block value while -1 in the next
		// test is not.
		assertEquals("4 0 [Variety] P1..2,BR0..4", state(t));
	}

	@Test
	public void badOrMissingBlockValuesStopTheCleanBeforeAttributesAreRemoved() throws Exception {
		// "A" is not a number, -1 is rejected and null leaves the second plot with no Rep value.
		String[][] cases = { { "2", "A" }, { "-1" }, { "1", null } };
		String[] results = { "Invalid block value: 'A'", "Invalid block value: '-1'", "Could not find Block Plot Attribute" };
		for (int i = 0; i < cases.length; ++i) {
			Trial t = trial("T" + i, PlotIdentOption.BLOCK_BXY, "Block", cases[i]);
			assertEquals(results[i], checker.cleanImportedBlockTrial(t, null).right().getDescription());
			// All three attributes are still there after each failure.
			assertEquals(3, db.getAllPlotAttributesForTrial(t.getTrialId()).size());
		}
		// Without a block option there is nothing to clean.
		Trial plain = trial("Plain", PlotIdentOption.PLOT_ID, "Block", "1");
		// Even with a Block alias and a valid value, a PLOT_ID trial gives SKIP_TRIAL.
		assertSame(BlockTrialCheckResult.SKIP_TRIAL, checker.cleanImportedBlockTrial(plain, null).right());
	}
}
