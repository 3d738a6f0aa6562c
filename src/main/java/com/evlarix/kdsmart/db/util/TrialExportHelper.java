package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.SampleGroupChoice;
import com.evlarix.kdsmart.db.TrialItemVisitor;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.kdxs.TrialInfo;
import com.evlarix.util.Either;
import com.evlarix.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Closure;
import org.apache.commons.collections15.Predicate;

/**
 * Everything TrialDetailsExporter reads from the database it exports.
 */
public interface TrialExportHelper {

	public int getKdsmartVersionCode();

	/**
	 * The database version the package is written for.
	 */
	public int getDatabaseVersion();

	public String getPackageCreator();

	public TrialInfo getTrialInfo(int trialId) throws IOException;

	public Iterable<Trait> getTraits() throws IOException;

	public void visitSamplesForTrial(SampleGroupChoice sampleGroupChoice, int trialId,
			SampleOrder sampleOrder,
			TrialItemVisitor<Sample> sampleTrialItemVisitor) throws IOException;

	/**
	 * Maps specimen number (ORGANISM_NUMBER_IS_PLOT for the plot) to the plot's existing media
	 * files. Files that are missing are passed to missingFileConsumer instead.
	 */
	public Map<Integer, List<File>> getMediaFilesBySpecimenNumber(
			SampleGroupChoice sampleGroupChoice,
			int trialId,
			Plot plot,
			Closure<Pair<WhyMissing, String>> missingFileConsumer) throws IOException;

	/**
	 * Plots come with their plot attribute values.
	 */
	public Either<? extends Throwable, Boolean> visitPlotsForTrial(int trialId, TrialItemVisitor<Plot> visitor);

	public Either<? extends Throwable, Boolean> visitPlotAttributeValuesForTrial(int trialId, TrialItemVisitor<PlotAttributeValue> visitor);

	/**
	 * With withTraits each instance's trait field is set. The visit goes on while the predicate
	 * returns true.
	 */
	public void visitTraitInstancesForTrial(int trialId, boolean withTraits, Predicate<TraitInstance> traitInstanceVisitor) throws IOException;

	public void visitSpecimensForTrial(int trialId, Predicate<Specimen> visitor) throws IOException;

	/**
	 * Visits every tag in the database.
	 */
	public void visitComments(Closure<Tag> commentVisitor) throws IOException;

	/**
	 * Maps each bundle name to the given tags it contains.
	 */
	public HashMap<String, List<Tag>> getAllTagBundles(List<Tag> tags) throws IOException;

	/**
	 * Maps each bundle name to the given traits it contains.
	 */
	public HashMap<String, List<Trait>> getAllTraitBundlesOfTraitsUsedInTrial(Set<Trait> traitsOfTrial) throws IOException;
}
