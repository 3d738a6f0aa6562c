package com.evlarix.kdsmart.db.entities;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections15.Predicate;

/**
 * Holds, per plot, the specimens, samples and media files that scoring works with. The database
 * gives plots their manager when it loads them (Plot.setSampleManager), so a plot can answer for
 * its specimens.
 */
public interface SampleManager {

	/**
	 * @return the samples of the plot and of all its specimens
	 */
	List<Sample> getAllSamples(Plot plot);

	/**
	 * @param newSpecimen true for a specimen being created now, which takes the plot's next
	 *            specimen number; false for a specimen already stored, which keeps its number
	 */
	void addSpecimen(Plot plot, Specimen specimen, boolean newSpecimen);

	/**
	 * @return the plot's specimens in specimen number order
	 */
	List<Specimen> getSpecimens(Plot plot);

	/**
	 * @return the plot itself for ORGANISM_NUMBER_IS_PLOT, otherwise the specimen with that
	 *         number, or null if there is none
	 */
	PlotOrSpecimen getSpecimen(Plot plot, Integer specimenNumber);

	/**
	 * @throws IllegalArgumentException if the sample is not for this plot
	 * @throws IllegalStateException if the plot already holds a sample for the same specimen,
	 *             trait and instance
	 */
	void addSample(Plot plot, Sample sample);

	/**
	 * @return the trait ids of the samples for the plot or specimen that shouldReturn accepts
	 */
	Set<Integer> getSampleTraitIds(Plot plot, Integer specimenNumber, Predicate<Sample> shouldReturn);

	/**
	 * @return the samples for the plot or specimen that shouldReturn accepts
	 */
	List<Sample> getSamplesBeingUsedForSpecimenNumber(Plot plot, Integer specimenNumber, Predicate<Sample> shouldReturn);

	/**
	 * @return the specimen numbers in ascending order, preceded by ORGANISM_NUMBER_IS_PLOT when
	 *         includePlot
	 */
	List<Integer> getSpecimenNumbers(Plot plot, boolean includePlot);

	int getDeactivatedSpecimenCount(Plot plot);

	/**
	 * @return the number of specimens, plus one for the plot when includePlot
	 */
	int getSpecimenCount(Plot plot, boolean includePlot);

	Iterator<Sample> getSampleIterator(Plot plot);

	void addMediaFile(Plot plot, int specimenNumber, File imageFile);

	/**
	 * @return the first sample, in the manager's order, that sampleVisitor accepts, or null
	 */
	Sample findSample(Plot plot, Predicate<Sample> sampleVisitor);
}
