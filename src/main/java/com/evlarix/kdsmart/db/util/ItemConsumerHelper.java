package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.SampleGroupChoice;
import com.evlarix.kdsmart.db.TrialItemVisitor;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.util.Either;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates and updates rows for an import or a copy, normally inside one database batch, and
 * counts the rows it creates. Trials, traits and tags it creates are announced only when
 * notifyCreatedTTT is called, once the batch has succeeded.
 * <p>
 * Each database gives out a new helper for each piece of work (KDSmartDatabase
 * getItemConsumerHelper) and completes the database side: createItem and updateItemInDatabase.
 * The lookups go through the KDSmartDatabase.
 */
public abstract class ItemConsumerHelper {

	protected final KDSmartDatabase database;

	private int totalItemsAdded;

	private final List<Trial> trialsCreated = new ArrayList<Trial>();
	private final List<Trait> traitsCreated = new ArrayList<Trait>();
	private final List<Tag> tagsCreated = new ArrayList<Tag>();

	/**
	 * The plots of each trial, read once by findPlots.
	 */
	private final Map<Integer, List<Plot>> plotsByTrialId = new HashMap<Integer, List<Plot>>();

	protected ItemConsumerHelper(KDSmartDatabase database) {
		this.database = database;
	}

	/**
	 * Inserts item as a new row and writes the generated id back into it. itemClass may be an
	 * interface or superclass of the item's class, e.g. Sample.class for a SampleImpl.
	 */
	protected abstract void createItem(Class<?> itemClass, Object item) throws CreateItemException;

	/**
	 * Writes the changed values of item, which is already in the database.
	 */
	public abstract <T> void updateItemInDatabase(Class<T> itemClass, T item) throws IOException;

	/**
	 * Inserts item, which gets its generated id, and counts it.
	 */
	public final <T> void createNewItemInDatabase(Class<? extends T> itemClass, T item) throws CreateItemException {
		createItem(itemClass, item);
		++totalItemsAdded;
		if (item instanceof Trial) {
			trialsCreated.add((Trial) item);
		}
		else if (item instanceof Trait) {
			traitsCreated.add((Trait) item);
		}
		else if (item instanceof Tag) {
			tagsCreated.add((Tag) item);
		}
	}

	/**
	 * The number of rows created by this helper.
	 */
	public int getTotalItemsAdded() {
		return totalItemsAdded;
	}

	/**
	 * Announces the trials, traits and tags created since the last call.
	 */
	public void notifyCreatedTTT() {
		for (Trial trial : trialsCreated) {
			database.notifyTrialAdded(trial);
		}
		for (Trait trait : traitsCreated) {
			database.notifyTraitAdded(trait);
		}
		if (! tagsCreated.isEmpty()) {
			database.notifyTagListChanged(tagsCreated.get(tagsCreated.size() - 1).getTagId());
		}
		trialsCreated.clear();
		traitsCreated.clear();
		tagsCreated.clear();
	}

	/**
	 * The existing tags whose label is label, ignoring case.
	 */
	public List<Tag> getAllComments(String label) throws IOException {
		List<Tag> result = new ArrayList<Tag>();
		for (Tag tag : database.getAllTags()) {
			if (label.equalsIgnoreCase(tag.getLabel())) {
				result.add(tag);
			}
		}
		return result;
	}

	/**
	 * The existing trait with this name, ignoring case, or null.
	 */
	public Trait findTraitByName(String traitName) throws IOException {
		for (Trait trait : database.getTraits()) {
			if (traitName.equalsIgnoreCase(trait.getTraitName())) {
				return trait;
			}
		}
		return null;
	}

	/**
	 * The plots of the trial at the specimen's plot column and row.
	 */
	public Either<IOException, List<Plot>> findPlots(Trial trial, Specimen specimen) {
		List<Plot> plots = plotsByTrialId.get(trial.getTrialId());
		if (plots == null) {
			final List<Plot> trialPlots = new ArrayList<Plot>();
			Either<? extends Throwable, Boolean> either = database.visitPlotsForTrial(trial.getTrialId(),
					SampleGroupChoice.NO_SAMPLES_SAMPLE_GROUP,
					KDSmartDatabase.WithPlotAttributesOption.WITHOUT_PLOT_ATTRIBUTES,
					new TrialItemVisitor<Plot>() {
						@Override
						public void setExpectedItemCount(int count) {
						}

						@Override
						public boolean consumeItem(Plot plot) {
							trialPlots.add(plot);
							return true;
						}
					});
			if (either.isLeft()) {
				Throwable t = either.left();
				return Either.left(t instanceof IOException
						? (IOException) t
						: new IOException("Unable to read the plots of " + trial.getTrialName(), t));
			}
			plots = trialPlots;
			plotsByTrialId.put(trial.getTrialId(), plots);
		}

		List<Plot> result = new ArrayList<Plot>();
		for (Plot plot : plots) {
			if (plot.getPlotColumn() == specimen.getPlotColumn() && plot.getPlotRow() == specimen.getPlotRow()) {
				result.add(plot);
			}
		}
		return Either.right(result);
	}

	/**
	 * Gives the plot (which must already be in the database) these tags in the sample group.
	 */
	public void setPlotTags(Plot plot, int sampleGroupId, List<Tag> tags) throws IOException {
		database.setPlotTags(plot, PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT, plot, sampleGroupId, tags,
				Collections.<Tag>emptySet());
	}
}
