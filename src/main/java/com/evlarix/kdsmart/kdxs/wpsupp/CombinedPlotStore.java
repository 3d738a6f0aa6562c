package com.evlarix.kdsmart.kdxs.wpsupp;

import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.SampleGroupChoice;
import com.evlarix.kdsmart.db.TrialItemVisitor;
import com.evlarix.kdsmart.db.entities.PackageHelper;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.kdxs.TrialInfo;
import com.evlarix.kdsmart.kdxs.WorkPackage;
import com.evlarix.kdsmart.kdxs.WorkPackageImportHelper;
import com.evlarix.util.Either;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Closure;

/**
 * Matches work package plots to plots of one database trial by a key built from each trial's plot
 * identification, and creates database plots on request for import plots that have no match.
 */
public class CombinedPlotStore {
	
	// Builds the keys used to match import plots with database plots.
	class PlotKeyFactory {
		private final boolean hasXandY;
		private final boolean hasUserPlotId;
		private final boolean hasBlockId;

		/**
		 * The key shape depends on the trial, so the database and import factories can build
		 * different keys for the same plot.
		 */
		PlotKeyFactory(Trial trial) {
			PlotIdentSummary pis = trial.getPlotIdentSummary();
			hasUserPlotId = ! pis.plotIdentRange.isEmpty();
			hasXandY = pis.hasXandY();
			hasBlockId = pis.getIsUsedForBlocks();
		}
		
		/**
		 * With user plot ids and X/Y, plot 12 at column 3, row 5 gives "12:3,5"; with only X/Y it
		 * gives "3,5".
		 */
		public String makePlotKey(Plot plot) {
			StringBuilder sb = new StringBuilder();
			if (hasUserPlotId) {
				sb.append(plot.getUserPlotId()).append(":");
			}
			if (hasXandY) {
				sb.append(plot.getPlotColumn()).append(",").append(plot.getPlotRow());
			}
			return sb.toString();
		}
		
		/**
		 * Block keys leave out the user plot id: block 2, column 3, row 5 gives "2,3,5". The key
		 * is empty when the trial does not use blocks.
		 */
		public String makePlotKey(Plot importPlot, int plotBlock) {
			StringBuilder sb = new StringBuilder();
			if (hasBlockId) {
				sb.append(plotBlock).append(",").append(importPlot.getPlotColumn()).append(",").append(importPlot.getPlotRow());
			}
			return sb.toString();
		}
	}


	private static final Set<Tag> NO_REMOVED_TAGS = Collections.emptySet();

	private final Map<Integer,Plot> importPlotByPlotId = new HashMap<>();
	private final Map<Integer,Plot> dbPlotByImportPlotId = new HashMap<>();

	private TagStore tagStore;
	private WorkPackage workPackage;
	private final int dbTrialId;
	private final KDSmartDatabase kdsdb;
	private final PlotKeyFactory dbPlotKeyFactory;
	private final PlotKeyFactory importPlotKeyFactory;
	
	public CombinedPlotStore(
			final KDSmartDatabase kdsdb,
			final TrialInfo dbTrialInfo,
			final WorkPackage wp,	
			TagStore ts)
	throws IOException
	{
		this.kdsdb = kdsdb;
		this.tagStore = ts;
		this.dbTrialId = dbTrialInfo.trial.getTrialId();
		this.workPackage = wp;
		
		this.dbPlotKeyFactory = new PlotKeyFactory(dbTrialInfo.trial);
		this.importPlotKeyFactory = new PlotKeyFactory(wp.trialInfo.trial);
		
		// This map is only used while visiting database plots. An import plot with the same key as
		// an earlier one replaces it.
		final Map<String,Plot> importPlotByKey = new HashMap<>();
		
		String plotKey = "";
		
		for (Plot p : workPackage.plots) {
			importPlotByPlotId.put(p.getPlotId(), p);
			// Each side picks the block key from its own trial's settings. A match needs both
			// sides to build the same key shape.
			if (workPackage.trialInfo.trial.getPlotIdentSummary().getIsUsedForBlocks()) {
				int plotBlock = p.getPlotBlock();
				plotKey = importPlotKeyFactory.makePlotKey(p, plotBlock);
				
			} else {
				plotKey = importPlotKeyFactory.makePlotKey(p);
			}
			importPlotByKey.put(plotKey, p);
		}

		TrialItemVisitor<Plot> plotVisitor = new TrialItemVisitor<Plot>() {

			@Override
			public void setExpectedItemCount(int count) {
				// Nothing to do
			}

			@Override
			public boolean consumeItem(Plot dbPlot) throws IOException {
				String plotKey = "";
				
				if (dbTrialInfo.trial.getPlotIdentSummary().getIsUsedForBlocks()) {
					plotKey = dbPlotKeyFactory.makePlotKey(dbPlot, dbPlot.getPlotBlock());				
				} else {
					plotKey = dbPlotKeyFactory.makePlotKey(dbPlot);				
				}
				
				Plot importPlot = importPlotByKey.get(plotKey);
				// Database plots with no import counterpart are not recorded, so
				// visitDatabasePlots sees only matched or created plots.
				if (importPlot != null) {
					dbPlotByImportPlotId.put(importPlot.getPlotId(), dbPlot);
				}
				
				return true;
			}
		};
		
		// The visit fills dbPlotByImportPlotId before the constructor returns.
		kdsdb.visitPlotsForTrial(dbTrialInfo.trial.getTrialId(), 
				SampleGroupChoice.NO_TAGS_SAMPLE_GROUP,
				KDSmartDatabase.WithPlotAttributesOption.WITH_PLOT_ATTRIBUTES, plotVisitor);
	}
	
	/**
	 * These are import plot ids already reported as missing, so each one is reported only once.
	 */
	private final Set<Integer> missingPlotIds = new HashSet<>();
	
	/**
	 * Get the database plot matched to the work package plot with the specified Plot-Id.
	 * If there is no matching database plot, add the import plot to the database and return it.
	 * If the work package has no plot with that id, the error is added to the
	 * work package errors and null is returned.
	 * @param importPlotId
	 * @param importHelper
	 * @return the database plot or null
	 * @throws IOException
	 */
	public Plot getDbPlotFromImportPlotId(int importPlotId,
			WorkPackageImportHelper importHelper) throws IOException {

		Plot result = null;
		Either<String,Plot> either = getDbPlotFromImportPlotId(
				importPlotId,
				importHelper,
				true);
		// A repeated missing id returns null here without adding another error.
		if (either.isLeft()) {
			workPackage.errors.add(either.left());
		} else {
			result = either.right();
		}
		return result;
	}

	/**
	 * Get the database plot matched to the work package plot with the specified Plot-Id.
	 * If the work package has no plot with that id, return left "missing" the first time
	 * that id is asked for. If there is no matching database plot and createIfMissing is set,
	 * add the import plot to the database and return it.
	 * 
	 * @param importPlotId
	 * @param importHelper
	 * @param createIfMissing
	 * @return
	 * @throws IOException
	 */
	public Either<String,Plot> getDbPlotFromImportPlotId(int importPlotId,
			WorkPackageImportHelper importHelper,
			boolean createIfMissing) 
	throws IOException {

		Plot dbPlot = null;
		
		Plot importPlot = importPlotByPlotId.get(importPlotId);

		if (importPlot == null) {
			// Set.add returns false for a repeat, so later requests fall through to right(null).
			if (missingPlotIds.add(importPlotId)) {
				return Either.left("Missing Import Plot#" + importPlotId);
			}
		}
		else {
			dbPlot = dbPlotByImportPlotId.get(importPlot.getPlotId());
			if (dbPlot == null && createIfMissing) {
				dbPlot = createDbPlotForImportPlot(importHelper, importPlot);
				// Caching the created plot stops a repeated request from creating a second
				// database plot.
				dbPlotByImportPlotId.put(importPlot.getPlotId(), dbPlot);
			}
		}
		
		return Either.right(dbPlot);
	}

	public Plot createDbPlotForImportPlot(
			WorkPackageImportHelper importHelper,
			Plot importPlot) throws IOException {
		
		// Unknown tag labels are added to the database here, before the plot is saved.
		List<Tag> tags = tagStore.collectOrCreateNewDbTags(importPlot);
		
		Plot plot = new Plot();
		// The plot id is not copied from the import plot. The plot belongs to the database trial.
		plot.setTrialId(dbTrialId);
		plot.setBarcode(importPlot.getBarcode());
		plot.setDateChangedInKDS(importPlot.getDateChangedInKDS());
		plot.setWhenDeactivated(importPlot.getWhenDeactivated());
		plot.setIdDownloaded(importPlot.getIdDownloaded());
		plot.setNote(importPlot.getNote());
		plot.setPlantingDate(importPlot.getPlantingDate());
		plot.setPlotColumn(importPlot.getPlotColumn());
		plot.setPlotRow(importPlot.getPlotRow());
		plot.setPlotType(importPlot.getPlotType());
		plot.setPlotBlock(importPlot.getPlotBlock());
		plot.setUserPlotId(importPlot.getUserPlotId());
		
		PackageHelper.setPlotAttributeValues(plot, importPlot.getPlotAttributeValues());

		int sampleGroupId = importHelper.getSampleGroupId();
		
		Map<Integer,List<Tag>> tagsBySampleGroupId = new HashMap<>();
		// All tags go under the single sample group from the import helper.
		tagsBySampleGroupId.put(sampleGroupId, tags);
		plot.setTagsUsing(tagsBySampleGroupId);

		kdsdb.savePlot(plot, false);
		// Tags are stored after the plot is saved, and none are removed.
		kdsdb.setPlotTags(
			plot, 
			PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT,
			plot, 
			sampleGroupId,
			tags, 
			CombinedPlotStore.NO_REMOVED_TAGS);
		
		return plot;
	}

	public void visitDatabasePlots(Closure<Plot> plotVisitor) {
		for (Plot dbPlot : dbPlotByImportPlotId.values()) {
			plotVisitor.execute(dbPlot);
		}
	}

}
