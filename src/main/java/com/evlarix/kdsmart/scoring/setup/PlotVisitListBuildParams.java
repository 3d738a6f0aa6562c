/*
 * Holds every setting needed to build a plot visit list for one trial: visit order and grouping,
 * display flags, the plot attributes and trait instances to show, tags, and field view and
 * spreadsheet view options. It can be created bare with just a trial id, or filled from a
 * PlotVisitListInfo. In that case stored ids are resolved into entities through
 * PlotVisitListHelper against the database, and null display choices fall back to defaults. Fields
 * are public and mutable. The final collections are filled with addAll, while tagBundleIds and
 * blocksScoredLast take the source's objects by reference.
 */
package com.evlarix.kdsmart.scoring.setup;

import com.evlarix.kdsimple.ScoringViewOption;
import com.evlarix.kdsimple.SpreadSheetViewColumnColorGradient;
import com.evlarix.kdsimple.SpreadSheetViewResourceCellSize;
import com.evlarix.kdsimple.SpreadSheetViewZoom;
import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.field.FieldZoom;
import com.evlarix.kdsmart.field.GradientChoice;
import com.evlarix.kdsmart.field.OpacityChoice;
import com.evlarix.kdsmart.field.SearchSelection;
import com.evlarix.kdsmart.scoring.PlotVisitListInfo;
import com.evlarix.kdsmart.scoring.PlotsPerGroup;
import com.evlarix.util.LogProvider;
import com.evlarix.util.VisitOrder2D;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlotVisitListBuildParams {

	/**
	 * Fixed at construction; the second constructor uses it for every database lookup.
	 */
	public final int trialId;
	public VisitOrder2D visitOrder;
	public PlotsPerGroup plotsPerGroup;

	public boolean leftHandedMode;
	public boolean lockScoredTraits;
	public boolean useWhiteBackground;
	public boolean showWhenTraitScoredLast;


	/**
	 * Plot attribute names shown in the plot info. addPlotAttributes also adds to it, and
	 * duplicates collapse because it is a set.
	 */
	public final Set<String> plotAttributeNames = new HashSet<>();
	/**
	 * A list, so the order of pvli.plotInfoTraitInstanceIds is kept and duplicates are not
	 * removed.
	 */
	public final List<Integer> traitInstanceIdsForPlotInfo = new ArrayList<>();

	/**
	 * Replaced by the result of collectTags in the second constructor; setNewTagsAvailable refills
	 * whichever list is current at that time.
	 */
	public List<Tag> tagsAvailable = new ArrayList<>();

	public FieldZoom fieldZoom;
	public OpacityChoice opacityChoice;
	public GradientChoice gradientChoice;
	public SearchSelection searchSelection;
	
	public final Set<String> fieldViewPlotAttributeNames = new HashSet<>();
	public final Set<Integer> fieldViewTraitInstanceOptionIds = new HashSet<>();
	/**
	 * Not final; the second constructor assigns pvli.tagBundleIds directly, so this becomes null
	 * when that field is null.
	 */
	public Set<Integer> tagBundleIds = new HashSet<>();

	public Set<PlotAttribute> simpleScoringPlotAttributesSelected = new HashSet<>();
	public Date showScoresOnOrAfter;
	public Set<TraitInstance> simpleScoringInactiveTraitInstances = new HashSet<>();
	/**
	 * Copied unchanged from pvli in the second constructor; the bare constructor leaves it at 0.
	 */
	public int sampleIdLastScored;

	// Spread Sheet View params
	public SpreadSheetViewColumnColorGradient colorGradientForSpreadSheetView;
	public SpreadSheetViewResourceCellSize spreadSheetViewCellSize;
	public SpreadSheetViewZoom spreadSheeViewZoom;
	public ScoringViewOption scoringViewOption;
	public int spreadSheetViewFirstColumnWidthPercent;
	/**
	 * Assigned by reference from pvli, so both objects share the same array.
	 */
	public int [] blocksScoredLast;

	/**
	 * Leaves the other object fields null, the primitive fields false or 0, and the collections
	 * empty.
	 */
	public PlotVisitListBuildParams(final int trialId) {
		this.trialId = trialId;
	}
	public PlotVisitListBuildParams(final KDSmartDatabase kdsmartDb,
			final LogProvider logger,
			PlotVisitListInfo pvli) {

		this.trialId = pvli.trialId;

		this.visitOrder = pvli.visitOrder;
		this.plotsPerGroup = pvli.plotsPerGroup;

		this.leftHandedMode = pvli.leftHandedLayout;
		this.lockScoredTraits = pvli.lockScoredTraits;
		this.useWhiteBackground = pvli.useWhiteBackground;
		this.sampleIdLastScored = pvli.sampleIdLastScored;


		// Ids are turned into entities by scanning the trial's plot attributes; ids with no match
		// are silently dropped.
		this.simpleScoringPlotAttributesSelected = PlotVisitListHelper.getPlotAttributes(
				trialId, kdsmartDb, pvli.plotAttributeIdsSelected);
		// Read failures are logged inside the helper, so this set may be empty or partial rather
		// than the constructor throwing.
		this.simpleScoringInactiveTraitInstances = PlotVisitListHelper.getTraitInstances(logger,
				trialId, kdsmartDb, pvli.inactiveTraitInstanceIds);

		this.colorGradientForSpreadSheetView = pvli.colorGradientForSpreadSheetView;
		this.spreadSheetViewCellSize    = pvli.spreadSheetViewCellSize;
		this.spreadSheeViewZoom         = pvli.spreadSheetViewZoom;
		this.scoringViewOption          = pvli.scoringViewOption;
		this.spreadSheetViewFirstColumnWidthPercent = pvli.spreadSheetViewFirstColumnWidthPercent;
		this.blocksScoredLast           = pvli.blocksScoredLast;
		this.showWhenTraitScoredLast    = pvli.showWhenTraitScoredLast;
		
		// Null source collections are skipped, so the final collections stay empty instead of
		// addAll throwing.
		if (pvli.plotInfoPlotAttributeNames!=null) {
			this.plotAttributeNames.addAll(pvli.plotInfoPlotAttributeNames);
		}
		if (pvli.plotInfoTraitInstanceIds!=null) {
			this.traitInstanceIdsForPlotInfo.addAll(pvli.plotInfoTraitInstanceIds);
		}

		if (pvli.fieldViewPlotAttributeNames!=null) {
			this.fieldViewPlotAttributeNames.addAll(pvli.fieldViewPlotAttributeNames);
		}
		// A null choice in pvli falls back to the class default; fieldZoom and gradientChoice
		// below do the same.
		this.opacityChoice = pvli.opacityChoice==null ? OpacityChoice.DEFAULT_OPACITY_CHOICE : pvli.opacityChoice;
		this.fieldZoom = pvli.fieldZoom != null ? pvli.fieldZoom : FieldZoom.DEFAULT;

		this.gradientChoice = GradientChoice.DEFAULT_GRADIENT_CHOICE;
		if (pvli.gradientChoice!=null) {
			this.gradientChoice = pvli.gradientChoice;
		}
		this.searchSelection = pvli.searchSelection;
		this.tagBundleIds = pvli.tagBundleIds;
		// A null or empty tag id set gives an empty list.
		this.tagsAvailable = PlotVisitListHelper.collectTags(kdsmartDb, pvli.tagIdsAvailableToUse, logger);

		// fieldViewTraitInstanceOptionIds is final, so it is filled here rather than assigned.
		if (pvli.fieldViewTraitInstanceOptionIds!=null) {
			this.fieldViewTraitInstanceOptionIds.addAll(pvli.fieldViewTraitInstanceOptionIds);
		}
		this.showScoresOnOrAfter = pvli.showScoresOnOrAfter;

	}

	/**
	 * Keeps the same list instance and refills it. The new order follows the iteration order of
	 * the given set.
	 */
	public void setNewTagsAvailable(Set<Tag> newTagsAvailable) {
	    this.tagsAvailable.clear();
        this.tagsAvailable.addAll(newTagsAvailable);
    }

    /**
     * Each attribute's name goes into both the plot info set and the field view set, so it shows
     * in both views.
     */
    public void addPlotAttributes(List<PlotAttribute> selectedPlotAttributes) {
    	for (PlotAttribute pa : selectedPlotAttributes) {
    		plotAttributeNames.add(pa.getPlotAttributeName());
    		fieldViewPlotAttributeNames.add(pa.getPlotAttributeName());
    	}
    }
}
