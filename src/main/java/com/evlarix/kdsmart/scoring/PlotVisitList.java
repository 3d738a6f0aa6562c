package com.evlarix.kdsmart.scoring;

import com.evlarix.kdsimple.ScoringViewOption;
import com.evlarix.kdsimple.SpreadSheetViewColumnColorGradient;
import com.evlarix.kdsimple.SpreadSheetViewResourceCellSize;
import com.evlarix.kdsimple.SpreadSheetViewZoom;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.field.GradientChoice;
import com.evlarix.kdsmart.scoring.setup.PlotVisitListBuildParams;
import com.evlarix.util.LogProvider;
import com.evlarix.util.VisitOrder2D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A scoring session over one trial's plots: the groups in visiting order, the current position
 * and the settings it was built with. The settings are read from the build params it was given,
 * so later changes to those params show here.
 * <p>
 * Plot attributes are held in the build params by name only: those offered are found by name
 * among the attribute values of the plots, as they are loaded with their plot attributes.
 */
public class PlotVisitList {

	private final Trial trial;
	private final PlotVisitListBuildParams buildParams;
	private final FieldViewOptions fieldViewOptions;

	public final List<Plot> plots;
	public final Map<Integer,Trait> traitMap;
	public final Map<Integer,TraitInstance> traitInstanceById;
	/**
	 * Null when the trial's summary has no column range.
	 */
	public final IntRange plotColumnRange;
	/**
	 * Null when the trial's summary has no row range.
	 */
	public final IntRange plotRowRange;
	public final IntRange blockRange;
	/**
	 * The groups in visiting order; each one's group index is its position in this list.
	 */
	public final List<PlotVisitGroup> groups;

	private PlotVisitPosition plotVisitPosition;

	/**
	 * The column and row ranges may be null. The position starts at the first plot of the first
	 * group. The list logs nothing, so the log provider is not kept.
	 */
	public PlotVisitList(
			Trial trial,
			LogProvider logProvider,
			List<Plot> plots,
			Map<Integer,Trait> traitMap,
			PlotVisitListBuildParams buildParams,
			Map<Integer,TraitInstance> traitInstanceById,
			IntRange plotColumnRange,
			IntRange plotRowRange,
			IntRange blockRange,
			List<PlotVisitGroup> groups,
			GradientChoice gradientChoice)
	{
		this.trial = trial;
		this.plots = plots;
		this.traitMap = traitMap;
		this.buildParams = buildParams;
		this.traitInstanceById = traitInstanceById;
		this.plotColumnRange = plotColumnRange;
		this.plotRowRange = plotRowRange;
		this.blockRange = blockRange;
		this.groups = groups;

		this.fieldViewOptions = new FieldViewOptions(
				buildParams.showScoresOnOrAfter,
				buildParams.fieldZoom,
				buildParams.opacityChoice,
				gradientChoice,
				buildParams.searchSelection,
				buildParams.fieldViewTraitInstanceOptionIds,
				plotAttributesNamed(buildParams.fieldViewPlotAttributeNames));

		int plotIndex = 0;
		if (! groups.isEmpty()) {
			Plot[] first = groups.get(0).plots;
			while (first[plotIndex] == null) {
				++plotIndex;
			}
		}
		this.plotVisitPosition = new PlotVisitPosition(0, plotIndex);
	}

	public Trial getTrial() {
		return trial;
	}

	public boolean getLockScoredTraits() {
		return buildParams.lockScoredTraits;
	}

	public boolean getUseWhiteBackground() {
		return buildParams.useWhiteBackground;
	}

	public VisitOrder2D getVisitOrder() {
		return buildParams.visitOrder;
	}

	public PlotsPerGroup getPlotsPerGroup() {
		return buildParams.plotsPerGroup;
	}

	public boolean isLeftHandedLayout() {
		return buildParams.leftHandedMode;
	}

	public SpreadSheetViewColumnColorGradient getColorGradientForSpreadSheetView() {
		return buildParams.colorGradientForSpreadSheetView;
	}

	public SpreadSheetViewResourceCellSize getSpreadSheetViewCellSize() {
		return buildParams.spreadSheetViewCellSize;
	}

	public SpreadSheetViewZoom getSpreadSheetViewZoom() {
		return buildParams.spreadSheeViewZoom;
	}

	public ScoringViewOption getScoringViewOption() {
		return buildParams.scoringViewOption;
	}

	public boolean getShowWhenTraitScoredLast() {
		return buildParams.showWhenTraitScoredLast;
	}

	public int getSpreadSheetViewFirstColumnWidth() {
		return buildParams.spreadSheetViewFirstColumnWidthPercent;
	}

	public int getLastSampleIdScoredInSimpleScoring() {
		return buildParams.sampleIdLastScored;
	}

	public Set<PlotAttribute> getSimpleScoringPlotAttributesSelected() {
		return buildParams.simpleScoringPlotAttributesSelected;
	}

	public Set<TraitInstance> getSimpleScoringInactiveTraitSelected() {
		return buildParams.simpleScoringInactiveTraitInstances;
	}

	public List<Tag> getTagsAvailable() {
		return buildParams.tagsAvailable;
	}

	/**
	 * Empty when the build params hold no tag bundle ids.
	 */
	public Set<Integer> getTagBundlesUsed() {
		return buildParams.tagBundleIds == null ? new HashSet<Integer>() : buildParams.tagBundleIds;
	}

	public PlotVisitPosition getPlotVisitPosition() {
		return plotVisitPosition;
	}

	/**
	 * The plot at the current position, or null when there are no groups.
	 */
	public Plot getCurrentPlot() {
		if (plotVisitPosition.groupIndex >= groups.size()) {
			return null;
		}
		return groups.get(plotVisitPosition.groupIndex).plots[plotVisitPosition.plotIndex];
	}

	public List<PlotAttribute> getPlotInfoPlotAttributes() {
		return plotAttributesNamed(buildParams.plotAttributeNames);
	}

	/**
	 * One attribute for each of the names that a plot's attribute values carry.
	 */
	private List<PlotAttribute> plotAttributesNamed(Set<String> names) {
		Map<String,PlotAttribute> byName = new TreeMap<>();
		for (Plot plot : plots) {
			if (plot.getPlotAttributeValues() == null) {
				continue;
			}
			for (PlotAttributeValue pav : plot.getPlotAttributeValues()) {
				String name = pav.plotAttributeName;
				if (name != null && names.contains(name) && ! byName.containsKey(name)) {
					PlotAttribute pa = new PlotAttribute();
					pa.setPlotAttributeId(pav.getAttributeId());
					pa.setPlotAttributeName(name);
					pa.setTrialId(pav.getTrialId());
					byName.put(name, pa);
				}
			}
		}
		return new ArrayList<>(byName.values());
	}

	public Collection<Integer> getTraitInstanceIdsForPlotInfo() {
		return buildParams.traitInstanceIdsForPlotInfo;
	}

	public FieldViewOptions getFieldViewOptions() {
		return fieldViewOptions;
	}

	public int[] getBlockScoredLast() {
		return buildParams.blocksScoredLast;
	}
}
