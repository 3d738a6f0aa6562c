package com.evlarix.kdsmart.kdxs;

import com.evlarix.kdsmart.db.EnvironmentProvider;
import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.SampleGroupChoice;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.util.CreateItemException;
import com.evlarix.kdsmart.db.util.ItemConsumerHelper;
import com.evlarix.util.LogProvider;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Import hooks for one work package import into a KDSmartDatabase on this device: the samples go
 * into the KDSmart sample group, attachments into the database's media folders and the report to
 * the log. Use a new helper for each import.
 */
public class DatabaseWorkPackageImportHelper implements WorkPackageImportHelper {

	private static final String TAG = DatabaseWorkPackageImportHelper.class.getSimpleName();

	private final KDSmartDatabase kdsdb;
	private final LogProvider logProvider;
	private final ItemConsumerHelper itemConsumerHelper;

	public DatabaseWorkPackageImportHelper(KDSmartDatabase kdsdb, LogProvider logProvider) {
		this.kdsdb = kdsdb;
		this.logProvider = logProvider;
		this.itemConsumerHelper = kdsdb.getItemConsumerHelper();
	}

	/**
	 * The database's pictures folder: the reader already puts the trial id into each file name.
	 */
	@Override
	public File getPicturesAttachmentFolder(int trialId, EnvironmentProvider environmentProvider) {
		return kdsdb.getPicturesMediaDir();
	}

	/**
	 * The database's music folder, which receives the audio attachments.
	 */
	@Override
	public File getMusicAttachmentFolder(int trialId, EnvironmentProvider environmentProvider) {
		return kdsdb.getMusicMediaDir();
	}

	@Override
	public void println(String line) {
		logProvider.i(TAG, line);
	}

	@Override
	public void printError(String line) {
		logProvider.w(TAG, line);
	}

	/**
	 * A trait without a valid id is created, any other is updated. Listeners are not told here:
	 * the import runs in a batch that may still be rolled back.
	 */
	@Override
	public void bulkAddTraits(List<Trait> traits) throws IOException {
		for (Trait trait : traits) {
			kdsdb.saveTrait(trait, kdsdb.isValidTraitId(trait.getTraitId()), false);
		}
	}

	@Override
	public void bulkAddTags(List<Tag> tags) throws IOException {
		for (Tag tag : tags) {
			kdsdb.addOrSaveTag(tag);
		}
	}

	@Override
	public void bulkAddSamples(List<Sample> samples) throws CreateItemException {
		for (Sample sample : samples) {
			itemConsumerHelper.createNewItemInDatabase(Sample.class, sample);
		}
	}

	@Override
	public int getSampleGroupId() {
		return SampleGroupChoice.KDSMART_SAMPLE_GROUP.getSampleGroupId();
	}

	@Override
	public Sample createEmptySample() {
		return new SampleImpl();
	}

	/**
	 * False: a trial attribute whose value differs from the database's is an error.
	 */
	@Override
	public boolean getIgnoreDifferentAttributes() {
		return false;
	}
}
