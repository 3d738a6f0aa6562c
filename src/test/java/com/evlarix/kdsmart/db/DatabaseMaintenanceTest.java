/*
 * Tests the database backup helper and the integrity checker against a fresh SQLite database in a
 * temporary folder. Before each test it opens the database and saves one trial, a plot-level trait
 * and a specimen-level trait (each with instance 1 in the trial), and two plots that each hold
 * specimens 1 and 2. It shuts the database down after each test. Each test inserts sample rows
 * directly and runs the checker. It then reads every stored sample back into a sorted map keyed by
 * plot, specimen, trait and instance, so the outcome can be compared as a single string.
 */
package com.evlarix.kdsmart.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.ormlite.OrmliteKDSmartDatabase;
import com.evlarix.kdsmart.kdxs.Kds2xServerMain;
import com.evlarix.util.LogProvider;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DatabaseMaintenanceTest {

	static {
		// Set before any test opens a database, so ORMLite only logs errors.
		System.setProperty("com.j256.ormlite.logger.level", "ERROR");
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final LogProvider log = new Kds2xServerMain.ConsoleLogProvider();
	private OrmliteKDSmartDatabase db;
	private Trial trial;
	private Plot plot1;
	private Plot plot2;
	private Trait plotTrait;
	private Trait specimenTrait;

	@Before
	public void open() throws Exception {
		// The cast is needed because getSqliteHelper and getDatabaseFile, used below, are called
		// on the ORMLite implementation.
		db = (OrmliteKDSmartDatabase) Kds2xServerMain.openDatabase(new File(tmp.getRoot(), "m.sqlite"), "SER1", log);
		trial = new Trial();
		trial.setTrialName("T");
		db.saveTrial(trial);
		plotTrait = trait("Vigour", TraitLevel.PLOT);
		specimenTrait = trait("Height", TraitLevel.SPECIMEN);
		plot1 = plot(1);
		plot2 = plot(2);
	}

	@After
	public void close() {
		db.shutdown();
	}

	/**
	 * Saves the trait and then creates only instance number 1 of it in the trial. Samples stored
	 * under any other instance number of this trait have no matching TraitInstance row.
	 */
	private Trait trait(String name, TraitLevel level) throws Exception {
		Trait t = new Trait();
		t.setTraitName(name);
		t.setTraitLevel(level);
		db.saveTrait(t, false, false);
		TraitInstance ti = new TraitInstance();
		ti.setTrialId(trial.getTrialId());
		ti.setTraitId(t.getTraitId());
		ti.setInstanceNumber(1);
		// The instance takes the id that saveTrait set on the trait, so the trait must be saved
		// first.
		db.getItemConsumerHelper().createNewItemInDatabase(TraitInstance.class, ti);
		return t;
	}

	/** A plot with specimens 1 and 2. */
	private Plot plot(int column) throws IOException {
		Plot plot = new Plot();
		plot.setTrialId(trial.getTrialId());
		plot.setPlotColumn(column);
		db.savePlot(plot, false);
		for (int s = 1; s <= 2; ++s) {
			Specimen sp = new Specimen();
			sp.setTrialId(trial.getTrialId());
			sp.setPlotId(plot.getPlotId());
			sp.setSpecimenNumber(s);
			db.saveSpecimen(sp, false);
		}
		return plot;
	}

	/**
	 * Writes one raw sample row with no checks. The tests use specimen number 0 for plot-level
	 * samples and 1 and up for specimens.
	 */
	private void sample(Plot plot, int specimenNumber, Trait trait, int instance, String value) throws Exception {
		SampleImpl s = new SampleImpl();
		s.setTrialId(trial.getTrialId());
		s.setPlotId(plot.getPlotId());
		s.setSpecimenNumber(specimenNumber);
		s.setTraitId(trait.getTraitId());
		s.setTraitInstanceNumber(instance);
		s.setTraitValue(value);
		db.getItemConsumerHelper().createNewItemInDatabase(Sample.class, s);
	}

	/** "plot/specimen/trait#instance" to the values stored under that key. */
	private Map<String, List<String>> samplesByKey() throws Exception {
		// A TreeMap sorts the keys, so toString gives a stable order that the expected strings can
		// rely on.
		Map<String, List<String>> result = new TreeMap<>();
		for (SampleImpl s : db.getSqliteHelper().<Dao<SampleImpl, Integer>, SampleImpl>getDao(SampleImpl.class).queryForAll()) {
			// Any plot other than plot1 is labelled p2, and any trait other than plotTrait is
			// labelled S. The key can only tell apart the two plots and two traits set up in open.
			String key = (s.getPlotId() == plot1.getPlotId() ? "p1" : "p2") + "/" + s.getSpecimenNumber()
					+ "/" + (s.getTraitId() == plotTrait.getTraitId() ? "P" : "S") + "#" + s.getTraitInstanceNumber();
			// Rows with the same key are gathered into one list, so a list of two values shows a
			// duplicate that survived.
			result.computeIfAbsent(key, k -> new ArrayList<>()).add(s.getTraitValue());
		}
		return result;
	}

	private DatabaseIntegrityChecker checker() {
		// The last argument is asked whether to cancel. Answering false lets the check run to the
		// end, while answering true makes it throw CancellationException.
		return new DatabaseIntegrityChecker(db, db.getSqliteHelper(), log, key -> false);
	}

	@Test
	public void backupCopiesTheDatabaseFile() throws Exception {
		// The "backups/new" directory does not exist yet, and the assertions below require the
		// helper to create it and return it.
		File out = new File(tmp.getRoot(), "backups/new");
		assertEquals(out, new DatabaseBackupHelper(db).backupToDirectory(out, "_v3", log));
		// The copy is named KDSmart_DB plus the given suffix plus .sqlite, here
		// KDSmart_DB_v3.sqlite, and must match the live file byte for byte.
		assertArrayEquals(Files.readAllBytes(db.getDatabaseFile().toPath()),
				Files.readAllBytes(new File(out, "KDSmart_DB_v3.sqlite").toPath()));

		try {
			// An existing regular file passed as the directory must fail with
			// DatabaseBackupException.
			new DatabaseBackupHelper(db).backupToDirectory(db.getDatabaseFile(), "", log);
			fail("a file taken as the backup directory");
		}
		catch (DatabaseBackupException expected) {
		}
	}

	@Test
	public void integrityCheckCreatesMissingSamplesAndDeletesValuelessExtras() throws Exception {
		// Traced outcome: duplicate valueless p1 plot samples shrink to one, and p2's null plot
		// sample goes while its "7" stays. Of p1 specimen 2's duplicates, one stays. The instance
		// 5 row and the specimen 3 row, which have nothing to match, are deleted. p2's missing
		// specimen samples are created with null values.
		sample(plot1, 0, plotTrait, 1, null);
		sample(plot1, 0, plotTrait, 1, null);
		sample(plot2, 0, plotTrait, 1, null);
		sample(plot2, 0, plotTrait, 1, "7");
		sample(plot1, 1, specimenTrait, 1, "120");
		sample(plot1, 2, specimenTrait, 1, null);
		sample(plot1, 2, specimenTrait, 1, null);
		sample(plot2, 0, plotTrait, 5, null);
		sample(plot2, 3, specimenTrait, 1, null);

		// A null result means the check finished without reporting a problem.
		assertNull(checker().performIntegrityCheck());

		assertEquals("{p1/0/P#1=[null], p1/1/S#1=[120], p1/2/S#1=[null],"
				+ " p2/0/P#1=[7], p2/1/S#1=[null], p2/2/S#1=[null]}", samplesByKey().toString());
	}

	@Test
	public void integrityCheckReportsValuedExtrasAndHonoursCancel() throws Exception {
		// Unlike the valueless extras above, an extra sample that holds a value is reported in the
		// message and kept.
		sample(plot1, 0, plotTrait, 9, "kept");
		assertTrue(checker().performIntegrityCheck().getMessage().contains("unused Samples"));
		assertEquals("kept", samplesByKey().get("p1/0/P#9").get(0));

		// Two valued samples under one key are reported as duplicates, and both stay stored.
		sample(plot2, 0, plotTrait, 1, "3");
		sample(plot2, 0, plotTrait, 1, "4");
		assertTrue(checker().performIntegrityCheck().getMessage().contains("Duplicate Samples"));
		assertEquals(2, samplesByKey().get("p2/0/P#1").size());

		try {
			new DatabaseIntegrityChecker(db, db.getSqliteHelper(), log, key -> true).performIntegrityCheck();
			fail("not cancelled");
		}
		catch (CancellationException expected) {
		}
	}
}
