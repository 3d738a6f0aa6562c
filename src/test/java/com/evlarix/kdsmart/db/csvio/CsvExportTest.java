/*
 * Tests CsvDumper and CsvEmittingSampleVisitor by writing into StringWriters and parsing the
 * output back with opencsv. The dumper writes a heading line taken from the entity and then one
 * line per item. The visitor consumes samples grouped by plot and writes two sheets. The plot
 * sheet holds trial name, planting date, plot details, attribute values, and a value and date
 * column pair per plot-level trait instance. The specimen sheet repeats a column group per
 * specimen number. The fixture fields build two plots that share one SampleManagerImpl, which
 * orders samples by trait id.
 */
package com.evlarix.kdsmart.db.csvio;

import com.evlarix.kdsmart.db.SampleGroupChoice;
import com.evlarix.kdsmart.db.SampleManagerImpl;
import com.evlarix.kdsmart.db.entities.PackageHelper;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotIdentOption;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.TraitValue;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.util.CsvWriter;
import com.evlarix.kdsmart.kdxs.Kds2xServerMain;
import com.evlarix.util.LogProvider;
import com.google.gson.Gson;

import au.com.bytecode.opencsv.CSVReader;

import org.junit.Test;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CsvExportTest {

	private static final LogProvider LOG = new Kds2xServerMain.ConsoleLogProvider();
	private static final int TRIAL_ID = 7;

	private static List<List<String>> rows(StringWriter w) throws IOException {
		List<List<String>> rows = new ArrayList<>();
		// Parsing with readAll removes CSV quoting, so the cells are compared as plain values.
		for (String[] line : new CSVReader(new StringReader(w.toString())).readAll()) {
			rows.add(Arrays.asList(line));
		}
		return rows;
	}

	private static List<String> row(String... cells) {
		return Arrays.asList(cells);
	}

	private static Date when(String s) throws ParseException {
		return TraitValue.getSampleMeasureDateTimeFormat().parse(s);
	}

	private static SampleImpl sample(int plotId, int snum, int traitId, int inst, String value, Date when) {
		SampleImpl s = new SampleImpl();
		s.setTrialId(TRIAL_ID);
		s.setPlotId(plotId);
		s.setSpecimenNumber(snum);
		s.setTraitId(traitId);
		s.setTraitInstanceNumber(inst);
		s.setTraitValue(value);
		s.setMeasureDateTime(when);
		return s;
	}

	private static Trait trait(String name, TraitLevel level) {
		Trait t = new Trait();
		t.setTraitName(name);
		t.setTraitLevel(level);
		return t;
	}

	private static TraitInstance ti(Trait trait, int traitId, int inst) {
		TraitInstance ti = new TraitInstance();
		ti.setTrialId(TRIAL_ID);
		ti.setTraitId(traitId);
		ti.setInstanceNumber(inst);
		ti.trait = trait;
		return ti;
	}

	@Test
	public void dumperWritesAnnotatedHeadingsAndOneLinePerEntity() throws Exception {
		Map<Integer, Trait> traitById = new HashMap<>();
		traitById.put(1, trait("Height", TraitLevel.PLOT));
		StringWriter out = new StringWriter();
		CsvDumper<SampleImpl> dumper = new CsvDumper<>(SampleImpl.class, traitById, LOG);
		// With this flag the SourceSampleId column is written. It is filled from idDownloaded and
		// left empty when that is not set.
		dumper.setShouldEmitDownloadedId(true);
		dumper.setCsvWriter(new CsvWriter(out));
		dumper.emitHeaderLine();
		dumper.emitDataLine(sample(3, 0, 1, 2, "12", when("2024-03-05 10:00:00")));
		// Trait 9 is missing from the map, so its id is written instead of a name. The null value
		// and date become empty cells.
		SampleImpl downloaded = sample(4, 1, 9, 1, null, null);
		downloaded.setIdDownloaded(55);
		dumper.emitDataLine(downloaded);
		dumper.close();

		// The trait id column is named and filled by trait name; an unknown trait keeps its id.
		assertEquals(Arrays.asList(
				row("SourceSampleId", "PlotId", "SpecimenNumber", "TraitName", "InstanceNumber", "TraitValue", "MeasureDateTime", "SampleLocation"),
				row("", "3", "0", "Height", "2", "12", "2024-03-05 10:00:00", ""),
				row("55", "4", "1", "9", "1", "", "", "")),
				rows(out));

		// Without a trait map the heading is the annotation's; the downloaded id is left out unless asked.
		out = new StringWriter();
		// Built without a trait map, so the trait column keeps the heading EXPORT_COLNAME_TRAIT_ID
		// and the raw id.
		CsvDumper<TraitInstance> tiDumper = new CsvDumper<>(TraitInstance.class, LOG);
		tiDumper.setCsvWriter(new CsvWriter(out));
		tiDumper.emitHeaderLine();
		tiDumper.emitDataLine(ti(null, 1, 2));
		tiDumper.close();
		assertEquals(Arrays.asList(
				row(TraitInstance.EXPORT_COLNAME_TRAIT_ID, "InstanceNumber", "UsedForScoring", "SortOrder", "Description"),
				row("1", "2", "false", "0", "")),
				rows(out));

		try {
			// A dumper accepts only one writer; a second raises IllegalStateException.
			tiDumper.setCsvWriter(new CsvWriter(new StringWriter()));
			fail("a second writer was accepted");
		} catch (IllegalStateException expected) {
		}
	}

	/** Two plots; plot 101 has two specimens, plot 102 none. */
	private final StringWriter plotSheet = new StringWriter();
	private final StringWriter specimenSheet = new StringWriter();
	private final Map<Integer, Plot> plotById = new LinkedHashMap<>();
	private final Trait height = trait("Height", TraitLevel.PLOT);
	private final Trait leaf = trait("Leaf", TraitLevel.SPECIMEN);
	/**
	 * Height (id 1) has instances 1 and 2 and becomes the Height:1 and Height:2 plot columns. Leaf
	 * (id 2) has one instance and becomes the Leaf:1 specimen columns.
	 */
	private final List<TraitInstance> traitInstances = Arrays.asList(ti(height, 1, 1), ti(leaf, 2, 1), ti(height, 1, 2));

	private CsvEmittingSampleVisitor createVisitor(boolean onlyPlots) throws ParseException {
		Trial trial = new Trial();
		trial.setTrialId(TRIAL_ID);
		trial.setTrialName("Wheat 2024");
		trial.setTrialPlantingDate(TraitValue.getPlantingDateFormat().parse("2024-03-01"));
		trial.setPlotIdentOption(PlotIdentOption.PLOT_ID);

		// Only Farm (id 2) gets values, so every Zone cell is empty. The sheets list Farm before
		// Zone although the visitor is given zone first.
		PlotAttribute zone = new PlotAttribute(), farm = new PlotAttribute();
		zone.setPlotAttributeId(1);
		zone.setPlotAttributeName("Zone");
		farm.setPlotAttributeId(2);
		farm.setPlotAttributeName("Farm");

		SampleManagerImpl sm = new SampleManagerImpl(null, LOG, SampleGroupChoice.KDSMART_SAMPLE_GROUP,
				(a, b) -> Integer.compare(a.getTraitId(), b.getTraitId()));
		for (int plotId = 1; plotId <= 2; ++plotId) {
			// The userPlotId is "10" joined with the plot id, so plots 1 and 2 show as 101 and 102
			// in the PlotId column.
			Plot plot = new Gson().fromJson("{\"plotId\":" + plotId + ",\"trialId\":7,\"userPlotId\":10" + plotId + "}", Plot.class);
			plot.setSampleManager(sm);
			PlotAttributeValue pav = new PlotAttributeValue();
			pav.setAttributeId(2);
			pav.setAttributeValue(plotId == 1 ? "North" : "South");
			PackageHelper.setPlotAttributeValues(plot, Collections.singletonList(pav));
			plotById.put(plotId, plot);
		}
		Plot p1 = plotById.get(1);
		p1.setPlotType("Entry");
		p1.setBarcode("B1");
		Tag a = new Tag(), b = new Tag();
		a.setLabel("a");
		b.setLabel("b");
		Map<Integer, List<Tag>> tagsByGroup = new HashMap<>();
		tagsByGroup.put(0, Arrays.asList(a, b));
		// Tags in group 0 are written joined by "|", giving "a|b".
		p1.setTagsUsing(tagsByGroup);
		// Numbered automatically as specimens 1 and 2. Only s2 carries tag labels, written as
		// "x|y" under Tags#2.
		sm.addSpecimen(p1, new Specimen(), true);
		Specimen s2 = new Specimen();
		s2.setTagLabels(Arrays.asList("x", "y"));
		sm.addSpecimen(p1, s2, true);

		return new CsvEmittingSampleVisitor(new CsvWriter(plotSheet), new CsvWriter(specimenSheet), trial, onlyPlots,
				plotById, Arrays.asList(zone, farm), traitInstances, null, LOG);
	}

	@Test
	public void visitorWritesPlotSheetAndSpecimenSheet() throws Exception {
		CsvEmittingSampleVisitor visitor = createVisitor(false);
		// Grouped by plot, as the export visits them.
		for (Sample s : Arrays.asList(
				sample(1, 0, 1, 1, "12", when("2024-03-05 10:00:00")),
				sample(1, 0, 1, 2, null, null),
				sample(1, 2, 2, 1, "green", when("2024-03-06 11:30:00")),
				sample(2, 0, 1, 2, "7", TraitValue.MEASURED_DATE_TIME_FROM_IMPORT))) {
			// The Height:2 sample with null value and date leaves its plot cells empty. The Leaf
			// sample on specimen 2 fills the #2 group of the specimen sheet.
			visitor.consumeItem(s);
		}
		visitor.close();

		assertEquals(Arrays.asList(
				row("TrialName", "PlantingDate", "PlotId", "PlotType", "Barcode", "Tags", "Farm", "Zone",
						"Height:1", "Date:Height:1", "Height:2", "Date:Height:2"),
				row("Wheat 2024", "2024-03-01", "101", "Entry", "B1", "a|b", "North", "", "12", "2024-03-05 10:00:00", "", ""),
				row("Wheat 2024", "2024-03-01", "102", "", "", "", "South", "", "", "", "7", "0000-00-00 00:00:00")),
				rows(plotSheet));

		assertEquals(Arrays.asList(
				row("PlotId", "PlotType", "Farm", "Zone",
						"Specimen#1", "Barcode#1", "Tags#1", "Leaf:1#1", "Date:Leaf:1#1",
						"Specimen#2", "Barcode#2", "Tags#2", "Leaf:1#2", "Date:Leaf:1#2"),
				row("101", "Entry", "North", "", "1", "", "", "", "", "2", "", "x|y", "green", "2024-03-06 11:30:00"),
				row("102", "", "South", "", "1", "", "", "", "", "2", "", "", "", "")),
				rows(specimenSheet));
	}

	@Test
	public void visitorEdgeCases() throws Exception {
		// Only plots: no specimen sheet, and no samples still gives the heading line.
		CsvEmittingSampleVisitor visitor = createVisitor(true);
		visitor.close();
		// With no samples, the plot sheet still gets its heading line, and nothing else.
		assertEquals(1, rows(plotSheet).size());
		assertEquals("", specimenSheet.toString());

		// A sample of a plot the export was not given stops the export.
		visitor = createVisitor(false);
		// Plot 99 is not in plotById. Nothing fails yet; the error surfaces at close as an
		// IOException naming plotId=99.
		visitor.consumeItem(sample(99, 0, 1, 1, "1", when("2024-03-05 10:00:00")));
		try {
			visitor.close();
			fail("wrote a line for a missing plot");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("plotId=99"));
		}
	}
}
