/*
 * Tests SampleManagerImpl in memory, with null passed where a database would go, for two plots
 * built from JSON that share one manager. The manager's sample comparator comes from a
 * TraitInstanceStore built over three instances: Height instances 2 and 1 with sort order 5, and
 * Width instance 1 with sort order 1. Specimens and samples are added out of order. The test then
 * checks specimen numbering and order, sample order from both the list and the iterator, and
 * filtered lookups.
 */
package com.evlarix.kdsmart.db;

import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.entity.TraitInstanceStore;
import com.evlarix.kdsmart.kdxs.Kds2xServerMain;
import com.evlarix.util.Pair;
import com.google.gson.Gson;

import org.apache.commons.collections15.Predicate;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class SampleManagerImplTest {

	/**
	 * Trait ids; UNLISTED has no trait or trait instance in the store.
	 */
	private static final int HEIGHT = 1, WIDTH = 2, UNLISTED = 9;

	/** A plot as the database hands it out: with its id and its SampleManager. */
	private static Plot plot(int plotId, SampleManagerImpl sm) {
		// Gson sets the id fields directly, giving a plot whose ids are already assigned, as
		// loaded plots have.
		Plot plot = new Gson().fromJson("{\"plotId\":" + plotId + ",\"trialId\":7}", Plot.class);
		plot.setSampleManager(sm);
		return plot;
	}

	private static Sample sample(Plot plot, int snum, int traitId, int inst) {
		SampleImpl s = new SampleImpl();
		s.setTrialId(plot.getTrialId());
		s.setPlotId(plot.getPlotId());
		s.setSpecimenNumber(snum);
		s.setTraitId(traitId);
		s.setTraitInstanceNumber(inst);
		return s;
	}

	private static TraitInstance ti(int traitId, int inst, int sortOrder) {
		TraitInstance ti = new TraitInstance();
		ti.setTrialId(7);
		ti.setTraitId(traitId);
		ti.setInstanceNumber(inst);
		ti.setScoringSortOrder(sortOrder);
		ti.setUsedForScoring(true);
		return ti;
	}

	/** The manager scoring uses: samples in the scoring order of TraitInstanceStore. */
	private static SampleManagerImpl scoringSampleManager() {
		Map<Integer, Trait> traitMap = new HashMap<>();
		for (Object[] t : new Object[][] { { HEIGHT, "Height" }, { WIDTH, "Width" } }) {
			Trait trait = new Trait();
			trait.setTraitName((String) t[1]);
			traitMap.put((Integer) t[0], trait);
		}
		// Height instance 2 is listed before instance 1 and shares its sort order, so list order
		// alone does not decide their order.
		List<TraitInstance> instances = Arrays.asList(ti(HEIGHT, 2, 5), ti(HEIGHT, 1, 5), ti(WIDTH, 1, 1));
		TraitInstanceStore tis = new TraitInstanceStore(traitMap, instances, true, new ArrayList<Pair<Integer, String>>());
		return new SampleManagerImpl(null, new Kds2xServerMain.ConsoleLogProvider(),
				SampleGroupChoice.KDSMART_SAMPLE_GROUP, tis.getScoringSortOrderComparator());
	}

	private static String keys(Iterable<Sample> samples) {
		StringBuilder sb = new StringBuilder();
		for (Sample s : samples) {
			sb.append(s.getSpecimenNumber()).append('/').append(s.getTraitId()).append('/').append(s.getTraitInstanceNumber()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void keepsSpecimensInNumberOrderAndSamplesInComparatorOrder() {
		SampleManagerImpl sm = scoringSampleManager();
		Plot plot = plot(3, sm);
		Plot other = plot(4, sm);

		// New specimens take the next number; stored ones keep theirs and are slotted in order.
		Specimen s1 = new Specimen(), s2 = new Specimen(), s5 = new Specimen(), s3 = new Specimen(), s6 = new Specimen();
		// With true the manager numbers the specimen: s1 gets 1 and s2 gets 2. Later, s6 gets 6,
		// one past the highest number present, which is 5. It also fills the plot and trial ids,
		// as checked below.
		sm.addSpecimen(plot, s1, true);
		sm.addSpecimen(plot, s2, true);
		s5.setPlotId(3);
		s5.setSpecimenNumber(5);
		// With false the specimen keeps its stored number. s5 and s3 are added in that order but
		// end up sorted by number.
		sm.addSpecimen(plot, s5, false);
		s3.setPlotId(3);
		s3.setSpecimenNumber(3);
		sm.addSpecimen(plot, s3, false);
		sm.addSpecimen(plot, s6, true);
		assertEquals(Arrays.asList(s1, s2, s3, s5, s6), plot.getSpecimens());
		// The true argument puts 0, the plot itself, in front of the specimen numbers.
		assertEquals(Arrays.asList(0, 1, 2, 3, 5, 6), plot.getSpecimenNumbers(true));
		assertEquals(3, s6.getPlotId());
		assertEquals(7, s6.getTrialId());
		assertSame(s3, plot.getPlotOrSpecimen(3));
		assertSame(plot, plot.getPlotOrSpecimen(0));
		// No specimen 4 was added, so the lookup finds nothing.
		assertNull(plot.getPlotOrSpecimen(4));
		// The other plot shares the manager but owns none of these specimens.
		assertEquals(Arrays.asList(0), other.getSpecimenNumbers(true));

		// Scoring order: Width:1 (sort order 1), Height:1, Height:2 (sort order 5), then samples of
		// instances the store lacks. Samples that compare equal stay in the order added.
		sm.addSample(plot, sample(plot, 0, UNLISTED, 1));
		sm.addSample(plot, sample(plot, 0, HEIGHT, 2));
		sm.addSample(plot, sample(plot, 2, HEIGHT, 1));
		sm.addSample(other, sample(other, 0, HEIGHT, 1));
		sm.addSample(plot, sample(plot, 0, WIDTH, 1));
		sm.addSample(plot, sample(plot, 0, HEIGHT, 1));
		sm.addSample(plot, sample(plot, 1, HEIGHT, 1));
		// Traced: Width:1 has sort order 1, so 0/2/1 comes first. The three Height:1 samples
		// follow in the order added (specimens 2, 0, 1), then Height:2, then the unlisted trait
		// last. The other plot's sample is kept apart.
		String expected = "0/2/1 2/1/1 0/1/1 1/1/1 0/1/2 0/9/1";
		assertEquals(expected, keys(sm.getAllSamples(plot)));
		List<Sample> iterated = new ArrayList<>();
		for (Iterator<Sample> it = sm.getSampleIterator(plot); it.hasNext();) {
			iterated.add(it.next());
		}
		assertEquals(expected, keys(iterated));
		assertEquals("0/1/1", keys(sm.getAllSamples(other)));

		Predicate<Sample> height = new Predicate<Sample>() {
			@Override
			public boolean evaluate(Sample s) {
				return s.getTraitId() == HEIGHT;
			}
		};
		// Only specimen 0's Height samples are returned, still in scoring order.
		assertEquals("0/1/1 0/1/2", keys(sm.getSamplesBeingUsedForSpecimenNumber(plot, 0, height)));
		// findSample returns the first match in scoring order, which is specimen 2's Height:1
		// sample added earlier.
		assertEquals("2/1/1", keys(Arrays.asList(sm.findSample(plot, height))));
	}
}
