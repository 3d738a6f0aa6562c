/*
 * Takes a snapshot of a PlotVisitList's scoring and display settings when the constructor runs.
 * Scalar settings and enum choices are copied across as they are, while entity lists are cut down
 * to sets of ids or names. The field-view settings are read from the list's FieldViewOptions
 * object, which is fetched once. Most fields are final and fixed at construction; the
 * white-background flag and the four spreadsheet-view settings can still be reassigned afterwards.
 */
package com.evlarix.kdsmart.scoring;

import com.evlarix.kdsimple.ScoringViewOption;
import com.evlarix.kdsimple.SpreadSheetViewColumnColorGradient;
import com.evlarix.kdsimple.SpreadSheetViewResourceCellSize;
import com.evlarix.kdsimple.SpreadSheetViewZoom;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.field.FieldZoom;
import com.evlarix.kdsmart.field.GradientChoice;
import com.evlarix.kdsmart.field.OpacityChoice;
import com.evlarix.kdsmart.field.SearchSelection;
import com.evlarix.util.VisitOrder2D;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlotVisitListInfo {
        
        public final int trialId;
        public final PlotVisitPosition plotVisitPosition;
        /**
         * Names go into a set, so two plot attributes that share a name give a single entry.
         */
        public final Set<String> plotInfoPlotAttributeNames = new HashSet<String>();
        public final Set<Integer> plotInfoTraitInstanceIds = new HashSet<>();
        public final VisitOrder2D visitOrder;
        public final PlotsPerGroup plotsPerGroup;
        public final boolean leftHandedLayout;
        public final boolean lockScoredTraits;
        public final boolean showWhenTraitScoredLast;
        public boolean useWhiteBackground;
        public final FieldZoom fieldZoom;
        public final OpacityChoice opacityChoice;
        public final GradientChoice gradientChoice;
        public final SearchSelection searchSelection;
        public final int lastScoredPlotId;
        public final Date showScoresOnOrAfter;
        /**
         * This is a list rather than a set, so it keeps the order of the field-view attributes and
         * any repeated names.
         */
        public final List<String> fieldViewPlotAttributeNames = new ArrayList<String>();
        public final Set<Integer> fieldViewTraitInstanceOptionIds = new HashSet<>();
        public final Set<Integer> tagIdsAvailableToUse = new HashSet<Integer>();
        public final Set<Integer> tagBundleIds = new HashSet<Integer>();   
        
    
        public final int sampleIdLastScored;
        public final Set<Integer> plotAttributeIdsSelected = new HashSet<>();
        public final Set<Integer> inactiveTraitInstanceIds = new HashSet<>();
    
        public final int spreadSheetViewFirstColumnWidthPercent;
        /**
         * Holds the array reference that getBlockScoredLast returns; the constructor makes no copy
         * of it.
         */
        public final int[] blocksScoredLast;

        public SpreadSheetViewColumnColorGradient colorGradientForSpreadSheetView;   
        public SpreadSheetViewResourceCellSize spreadSheetViewCellSize;
        public SpreadSheetViewZoom spreadSheetViewZoom;
        public ScoringViewOption scoringViewOption;
        
        /**
         * Every getter is called on the given list. A null PlotVisitList, a null FieldViewOptions,
         * or a null return from any collection read here other than the plot-info attributes
         * throws NullPointerException.
         */
        public PlotVisitListInfo(PlotVisitList plotVisitList) {
                    
            trialId = plotVisitList.getTrial().getTrialId();
            lockScoredTraits = plotVisitList.getLockScoredTraits();
            useWhiteBackground = plotVisitList.getUseWhiteBackground();
            visitOrder = plotVisitList.getVisitOrder();
            plotsPerGroup = plotVisitList.getPlotsPerGroup();
            leftHandedLayout = plotVisitList.isLeftHandedLayout();
            colorGradientForSpreadSheetView = plotVisitList.getColorGradientForSpreadSheetView();
            spreadSheetViewCellSize = plotVisitList.getSpreadSheetViewCellSize();
            spreadSheetViewZoom = plotVisitList.getSpreadSheetViewZoom();
            scoringViewOption = plotVisitList.getScoringViewOption();
            showWhenTraitScoredLast = plotVisitList.getShowWhenTraitScoredLast();
            spreadSheetViewFirstColumnWidthPercent = plotVisitList.getSpreadSheetViewFirstColumnWidth();

            sampleIdLastScored = plotVisitList.getLastSampleIdScoredInSimpleScoring();
            // Only the ids are kept, so later changes to the PlotAttribute objects do not show
            // through this snapshot.
            for(PlotAttribute pa : plotVisitList.getSimpleScoringPlotAttributesSelected()) {
                plotAttributeIdsSelected.add(pa.getPlotAttributeId());
            }
            for (TraitInstance ti : plotVisitList.getSimpleScoringInactiveTraitSelected()) {
                inactiveTraitInstanceIds.add(ti.getTraitInstanceId());
            }
            for (Tag tag : plotVisitList.getTagsAvailable()) {
                tagIdsAvailableToUse.add(tag.getTagId());
            }
            // Tag bundle ids are copied one by one, and repeated ids collapse in the set.
            for (Integer tb : plotVisitList.getTagBundlesUsed()) {
                tagBundleIds.add(tb);
            }
            
            plotVisitPosition = plotVisitList.getPlotVisitPosition();
            Plot plot = plotVisitList.getCurrentPlot();
            // getCurrentPlot may return null, and that case is stored as 0.
            lastScoredPlotId = plot == null ? 0 : plot.getPlotId();
            
            List<PlotAttribute> options = plotVisitList.getPlotInfoPlotAttributes();
            // The plot-info attribute list is the only source checked for null; if it is null, the
            // name set stays empty.
            if(options!=null) {
                for(PlotAttribute pa : options) {
                    plotInfoPlotAttributeNames.add(pa.getPlotAttributeName());
                }
            }
            plotInfoTraitInstanceIds.addAll(plotVisitList.getTraitInstanceIdsForPlotInfo());
            
            // This one options object supplies five settings and two collections, so it must not
            // be null.
            FieldViewOptions fvo = plotVisitList.getFieldViewOptions();
            showScoresOnOrAfter = fvo.getShowScoresOnOrAfter();
            fieldZoom = fvo.getFieldZoom();
            opacityChoice = fvo.getOpacityChoice();
            gradientChoice = fvo.getGradientChoice();
            searchSelection = fvo.getSearchSelection();
            fieldViewTraitInstanceOptionIds.addAll(fvo.getTraitInstanceOptionIds());
            blocksScoredLast = plotVisitList.getBlockScoredLast();
            
            for(PlotAttribute pa : fvo.getPlotAttributes()) {
                fieldViewPlotAttributeNames.add(pa.getPlotAttributeName());
            }
        }
        
    }
