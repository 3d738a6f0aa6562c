package com.evlarix.kdsmart.kdxs;

import com.evlarix.kdsmart.db.EnvironmentProvider;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.util.CreateItemException;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The environment-specific hooks of a work package import: where attachments go, where the
 * report is printed, how new items are written and which sample group receives the samples.
 */
public interface WorkPackageImportHelper {

	File getPicturesAttachmentFolder(int trialId, EnvironmentProvider environmentProvider);

	File getMusicAttachmentFolder(int trialId, EnvironmentProvider environmentProvider);

	void println(String line);

	void printError(String line);

	/**
	 * Saves new traits and changed ones; new traits get their database ids in place.
	 */
	void bulkAddTraits(List<Trait> traits) throws IOException, CreateItemException;

	/**
	 * Saves new tags; they get their database ids in place.
	 */
	void bulkAddTags(List<Tag> tags) throws IOException;

	void bulkAddSamples(List<Sample> samples) throws IOException, CreateItemException;

	/**
	 * @return the sample group the import writes into; 0 is the default group
	 */
	int getSampleGroupId();

	Sample createEmptySample();

	/**
	 * @return true if a trial attribute whose value differs from the database is only a warning
	 */
	boolean getIgnoreDifferentAttributes();
}
