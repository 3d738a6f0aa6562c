/*
 * Round-trips demo trials between two databases in a temporary folder, through the KDXchange
 * package export and the work package importer. The source is filled with demo data. The block
 * trial is exported, then a tag "Hail" is added, then the XY trial is exported; each export must
 * write exactly one zip. Imports read a zip with WorkPackageReader, may edit the resulting
 * WorkPackage, and pass it to a DatabaseWorkPackageImporter. That importer's isRunningOnKDSmart
 * answer is fixed by the test. Outcomes are compared through contents, which keys values by trait
 * names and user plot ids, so differing database ids in the two databases do not matter.
 */
package com.evlarix.kdsmart.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evlarix.kdsmart.db.KDSmartDatabase.WithPlotAttributesOption;
import com.evlarix.kdsmart.db.KDSmartDatabase.WithTraitOption;
import com.evlarix.kdsmart.db.csvio.KDSmartUriDocFileProvider;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.kdsmart.db.util.ExportOutputHelper;
import com.evlarix.kdsmart.db.util.ProgressUpdater;
import com.evlarix.kdsmart.db.util.TrialDetailsExporter.ExportFor;
import com.evlarix.kdsmart.kdxs.DatabaseWorkPackageImportHelper;
import com.evlarix.kdsmart.kdxs.DatabaseWorkPackageImporter;
import com.evlarix.kdsmart.kdxs.Kds2xServerMain;
import com.evlarix.kdsmart.kdxs.PackageImportException;
import com.evlarix.kdsmart.kdxs.WorkPackage;
import com.evlarix.kdsmart.kdxs.WorkPackageReader;
import com.evlarix.util.Either;
import com.evlarix.util.LogProvider;

public class ExportImportJobTest {

	static {
		// Set before any database is opened, so ORMLite only logs errors.
		System.setProperty("com.j256.ormlite.logger.level", "ERROR");
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private KDSmartDatabase source;
	private KDSmartDatabase target;
	private File blockZip;
	private File zip;

	/** The source holds the demo data; the XY trial's package, made last, also has a tag "Hail". */
	@Before
	public void exportDemoTrial() throws Exception {
		LogProvider log = new Kds2xServerMain.ConsoleLogProvider();
		// Each database gets its own file and a different serial string.
		source = Kds2xServerMain.openDatabase(tmp.newFile("source.db"), "SN1", log);
		target = Kds2xServerMain.openDatabase(tmp.newFile("target.db"), "SN2", log);
		source.populateWithDemoDataWithoutClearingDatabase(true);
		// The block trial is exported before the tag is added. The later rollback check relies on
		// the tag count only the XY package changes.
		blockZip = export(source, "Demo Block Trial");
		Tag hail = new Tag();
		hail.setLabel("Hail");
		source.addOrSaveTag(hail);
		zip = export(source, "Demo XY Trial");
	}

	@After
	public void shutdown() {
		source.shutdown();
		target.shutdown();
	}

	private File export(KDSmartDatabase db, String trialName) throws IOException {
		final File folder = tmp.newFolder();
		TrialExportParams<File> params = new TrialExportParams<>(db.findTrialByName(trialName), folder, true,
				ExportFor.KDXCHANGE, true, false);
		// The first element of the returned pair is the list of written files, which the asserts
		// below require to be one file in the chosen folder.
		List<File> out = db.exportTrialDetails(db.getDatabaseVersion(), SampleGroupChoice.KDSMART_SAMPLE_GROUP,
				params, new ExportOutputHelper<File, File>() {
					// The chosen destination folder, not the helper's own, receives the package
					@Override public File getOutputFolder() { return tmp.getRoot(); }
					@Override public File createOutput(File f, String name, String mimeType) { return new File(f, name); }
					@Override public OutputStream openOutputStream(File f) throws IOException { return new FileOutputStream(f); }
				}, false, null).first;
		assertEquals(1, out.size());
		assertEquals(folder, out.get(0).getParentFile());
		return out.get(0);
	}

	/**
	 * Imports with the KDSmart behaviour and no changes to the package.
	 */
	private static void importInto(KDSmartDatabase db, File zip) throws Exception {
		importInto(db, zip, true, wp -> { });
	}

	/** onKDSmart false merges into a trial of the same name; edit changes the package first. */
	private static void importInto(KDSmartDatabase db, File zip, final boolean onKDSmart, Consumer<WorkPackage> edit)
			throws Exception {
		WorkPackage wp = new WorkPackageReader().read(zip, new Kds2xServerMain.ConsoleLogProvider()).right();
		// The edit runs before the import, so changes to wp.plots or wp.trialInfo are what reach
		// the database.
		edit.accept(wp);
		try {
			importer(db, onKDSmart).importWorkPackage(wp, null);
		}
		finally {
			// Closed in finally so the package's zip is released even when the import throws
			// PackageImportException.
			wp.zipFile.close();
		}
		// Problems the importer records in wp.errors without throwing still fail the test, and the
		// message lists them.
		assertTrue(wp.errors.toString(), wp.errors.isEmpty());
	}

	private static DatabaseWorkPackageImporter importer(KDSmartDatabase db, final boolean onKDSmart) {
		return new DatabaseWorkPackageImporter(db, new DatabaseWorkPackageImportHelper(db,
				new Kds2xServerMain.ConsoleLogProvider())) {
			// Replaces the platform check, so one test run can exercise both the refusing and the
			// merging paths.
			@Override protected boolean isRunningOnKDSmart() { return onKDSmart; }
		};
	}

	/**
	 * Never asks to cancel and ignores all progress calls, so collectPlotsFor always runs to the
	 * end.
	 */
	private static final ProgressUpdater PROGRESS = new ProgressUpdater() {
		@Override public boolean isCancelRequested() { return false; }
		@Override public void startProgressSection(String name) { }
		@Override public void setProgress(int count) { }
		@Override public void setMax(int count) { }
	};

	/**
	 * The number of trial attributes, each plot's attribute values and every sample value, keyed by
	 * names and user plot ids, not by database ids.
	 */
	private static Map<String, String> contents(KDSmartDatabase db, String trialName) throws IOException {
		Trial trial = db.findTrialByName(trialName);
		Map<String, String> result = new TreeMap<>();
		// Only the count of trial attributes is compared, not their names or values.
		result.put("attributes", db.getAllTrialAttributes(trial.getTrialId()).size() + "");
		PlotsAndTraitInstances patis = db.collectPlotsFor(trial, SampleGroupChoice.KDSMART_SAMPLE_GROUP,
				WithPlotAttributesOption.WITH_PLOT_ATTRIBUTES, WithTraitOption.ALL_WITH_TRAITS, PROGRESS);
		for (Plot p : patis.plots) {
			List<Object> values = new ArrayList<>(p.getPlotAttributeValues());
			// Sorted by string form, so the order in which attribute values come back from either
			// database does not affect equality.
			values.sort(Comparator.comparing(Object::toString));
			// Key example: user plot id 5 at column 2, row 3 gives "5@2,3".
			result.put(p.getUserPlotId() + "@" + p.getPlotColumn() + "," + p.getPlotRow(), values.toString());
			for (Iterator<Sample> it = p.getSampleManager().getSampleIterator(p); it.hasNext();) {
				Sample s = it.next();
				// The trait name replaces the trait id, because the same trait can get a different
				// id in each database.
				result.put(p.getUserPlotId() + "/" + s.getSpecimenNumber() + "/" + patis.traitMap.get(s.getTraitId())
						.getTraitName() + "#" + s.getTraitInstanceNumber(), s.getTraitValue());
			}
		}
		return result;
	}

	@Test
	public void exportedTrialImportsIntoAnEmptyDatabase() throws Exception {
		try (ZipFile zf = new ZipFile(zip)) {
			// Counts entries whose names end in _plots.csv or _specimens.csv; the package must
			// hold exactly one of each kind.
			assertEquals(2, zf.stream().filter(e -> e.getName().matches(".*_(plots|specimens)\\.csv")).count());
		}
		importInto(target, zip);
		Map<String, String> expected = contents(source, "Demo XY Trial");
		// 48 plots, 6 plot and 2*3 specimen samples on each (the elapsed days and CALC ones too)
		assertEquals(1 + 48 + 48 * 12, expected.size());
		assertEquals(expected, contents(target, "Demo XY Trial"));
	}

	@Test
	public void importMatchesTraitsByNameAndRefusesKnownTrialsAndDifferentElapsedDayRanges() throws Exception {
		// The block trial brings the plot traits first, so the XY trial's get other ids.
		importInto(target, blockZip);
		int tagCount = target.getAllTags().size();
		// The name assertion guards the index, which depends on the order in which the block trial
		// brought its traits.
		Trait daysToMaturity = target.getTraits().get(2);
		assertEquals("DaysToMaturity", daysToMaturity.getTraitName());
		// Saving a different ELAPSED_DAYS range on the target's trait makes the XY package's trait
		// of the same name conflict.
		daysToMaturity.setTraitValRule("ELAPSED_DAYS(0..30)");
		target.saveTrait(daysToMaturity, true, false);
		try {
			importInto(target, zip);
			fail("different elapsed days range accepted");
		}
		catch (PackageImportException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Elapsed Days ranges differ"));
		}
		// The failed import is rolled back whole, with the tag it brought.
		assertNull(target.findTrialByName("Demo XY Trial"));
		assertEquals(tagCount, target.getAllTags().size());

		// After this rule is saved, the same package imports.
		daysToMaturity.setTraitValRule("CHOICE(elapsed_days)");
		target.saveTrait(daysToMaturity, true, false);
		importInto(target, zip);
		assertEquals(7, target.getTraits().size());
		assertEquals(contents(source, "Demo XY Trial"), contents(target, "Demo XY Trial"));
		try {
			importInto(target, zip);
			fail("same trial imported twice");
		}
		catch (PackageImportException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Trial already exists"));
		}
		// Only the block trial and the first XY import remain; the repeated import added no trial.
		assertEquals(2, target.getTrials().size());
	}

	@Test
	public void mergeMatchesThePlotsOfATrialWithoutBlocksAndLinksNewTrialAttributes() throws Exception {
		// The first import zeroes every plot's block. The second, with onKDSmart false, merges the
		// unchanged package into that trial and adds one new trial attribute.
		importInto(target, zip, true, wp -> wp.plots.forEach(p -> p.setPlotBlock(0)));
		importInto(target, zip, false, wp -> {
			TrialAttribute ta = new TrialAttribute();
			ta.setTrialAttributeName("Added");
			ta.setTrialAttributeValue("yes");
			wp.trialInfo.trialAttributes.add(ta);
		});
		Trial trial = target.findTrialByName("Demo XY Trial");
		// Still 48 plots after the merge, so the incoming plots were matched to the existing ones
		// rather than added.
		assertEquals(48, target.collectPlotsFor(trial, SampleGroupChoice.KDSMART_SAMPLE_GROUP,
				WithPlotAttributesOption.WITH_PLOT_ATTRIBUTES, WithTraitOption.ALL_WITH_TRAITS, PROGRESS).plots.size());
		assertTrue(target.getAllTrialAttributes(trial.getTrialId()).stream().anyMatch(ta -> "Added".equals(ta.getTrialAttributeName())));
	}

	/** The zip read through a document provider, without the entries whose names match leave. */
	private KDSmartUriDocFileProvider provider(String leave) throws IOException {
		// Rebuilds the XY zip in memory, copying every entry whose name does not match the leave
		// pattern.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try (ZipFile zf = new ZipFile(zip); ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (ZipEntry e : Collections.list(zf.entries())) {
				if (! e.getName().matches(leave)) {
					out.putNextEntry(new ZipEntry(e.getName()));
					InputStream in = zf.getInputStream(e);
					// InputStream.read returns -1 at end of stream, which ends the copy of this
					// entry.
					for (int n; (n = in.read(buf)) > 0; ) {
						out.write(buf, 0, n);
					}
				}
			}
		}
		return new KDSmartUriDocFileProvider() {
			// Each call returns a fresh stream over the same bytes, so the provider can be opened
			// more than once.
			@Override public Either<IOException, InputStream> getInputStream() { return Either.right(new ByteArrayInputStream(bytes.toByteArray())); }
			@Override public long getDocFileLength() { return bytes.size(); }
			@Override public String getDocFileName() { return "doc.zip"; }
		};
	}

	@Test
	public void providerImportReadsTheVersionFileAndReportsAMissingEntry() throws Exception {
		LogProvider log = new Kds2xServerMain.ConsoleLogProvider();
		// Entries under a databaseVersion directory are dropped. The test still requires the
		// package's version to equal the source's and the whole trial to arrive.
		WorkPackage wp = importer(target, true).importFile(Either.right(provider(".*/databaseVersion/.*")), log, null);
		assertEquals(source.getDatabaseVersion(), wp.databaseVersion);
		assertEquals(contents(source, "Demo XY Trial"), contents(target, "Demo XY Trial"));
		try {
			// Dropping tags.json makes the import fail; the cause carries the message "Tags not
			// found".
			importer(target, true).importFile(Either.right(provider(".*/tags\\.json")), log, null);
			fail("package without tags imported");
		}
		catch (PackageImportException e) {
			assertEquals("Tags not found", e.getCause().getMessage());
		}
	}
}
