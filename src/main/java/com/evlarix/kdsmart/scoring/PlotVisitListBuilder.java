/*
 * Turns a trial's plots into an ordered list of visit groups for scoring. create lays the plots
 * out on a grid through FieldLayoutUtil, settles the column and row ranges, and asks
 * createPlotGroups to cut the grid into groups. createPlotGroups picks one of eight
 * corner-and-orientation helpers; each clumps one axis and walks the other through
 * walkingLeftOrRight or walkingUpOrDown, which read grid cells with the two collect methods. For
 * serpentine orders the groups are then re-sorted so alternate runs reverse, and every group gets
 * its final index. The layout built by create stays in a field for getFieldLayout.
 */
package com.evlarix.kdsmart.scoring;

import com.evlarix.kdsmart.db.PlotsAndTraitInstances;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.field.FieldLayout;
import com.evlarix.kdsmart.field.FieldLayoutUtil;
import com.evlarix.kdsmart.field.GradientChoice;
import com.evlarix.kdsmart.scoring.setup.PlotVisitListBuildParams;
import com.evlarix.util.Either;
import com.evlarix.util.LogProvider;
import com.evlarix.util.Orientation;
import com.evlarix.util.RunMode;
import com.evlarix.util.UpDownLeftRight;
import com.evlarix.util.VisitOrder2D;
import com.evlarix.util.XYPos;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlotVisitListBuilder {

    /**
     * Only in developer run mode do the walk helpers print the walk direction to standard output
     * after each clump.
     */
    static private final boolean DEBUG = RunMode.getRunMode().isDeveloper();

    /**
     * The three collections below are handed to every PlotVisitList this builder creates; the
     * first constructor keeps the caller's references as they are.
     */
    private final List<Plot> plots;
    private final Map<Integer,Trait> traitMap;
    /**
     * Keyed by trait instance id and passed unchanged to PlotVisitList.
     */
    private final Map<Integer,TraitInstance> traitInstanceById;

    /**
     * Set by each call to create from the trial's plot identity summary, and may stay null when
     * the summary has none.
     */
    private IntRange plotColumnRange;
    private IntRange plotRowRange;

    /**
     * Null until create has built a layout; a failed create leaves the earlier value in place.
     */
    private FieldLayout<Plot> fieldLayout;

    public PlotVisitListBuilder(PlotsAndTraitInstances plotsAndTraitInstances) {
        this.plots = plotsAndTraitInstances.plots;
        this.traitMap = plotsAndTraitInstances.traitMap;
        this.traitInstanceById = plotsAndTraitInstances.traitInstanceById;
    }
    public PlotVisitListBuilder(List<Plot> plotList, 
            Map<Integer, Trait> traitMap, Collection<TraitInstance> tiList) {
        this.plots = plotList;
        this.traitMap = traitMap;
        
        // A fresh map is built from the collection; if two instances share an id, HashMap.put
        // keeps the one seen last.
        this.traitInstanceById = new HashMap<Integer,TraitInstance>();
        for (TraitInstance ti : tiList) {
            traitInstanceById.put(ti.getTraitInstanceId(), ti);
        }
    }
    
    
    /**
     * Returns the layout failure as a left value, or a right value holding the finished visit
     * list. The fields set here are read later through getFieldLayout, so calls on one builder
     * should not overlap.
     */
    public Either<IOException,PlotVisitList> create(
            Trial trial,
            LogProvider logProvider,
            Set<Integer> onlyPlotTheseBlocksNos,
            PlotsPerGroupResourceProvider<?> plotsPerGroupResourceProvider,
            PlotVisitListBuildParams buildParams, 
            IntRange blockRange,
            GradientChoice gradientChoice) 
    {
        Either<IOException,FieldLayout<Plot>> either = 
                FieldLayoutUtil.createFieldLayout(trial, plots, onlyPlotTheseBlocksNos);
        // Returning early here skips the range and group steps, so no PlotVisitList is made from a
        // half-built state.
        if (either.isLeft()) {
            return Either.left(either.left());
        }
        fieldLayout = either.right();
        
        PlotIdentSummary plotIdentSummary = trial.getPlotIdentSummary();
        this.plotColumnRange = plotIdentSummary.xColumnRange;
        // A present but empty column range is replaced by one spanning the layout width, e.g. a
        // layout with xsize 6 gives a range holding 1 and 6; a null range is passed on as null.
        if (this.plotColumnRange != null && this.plotColumnRange.isEmpty()) {
            this.plotColumnRange = new IntRange() ;
            this.plotColumnRange.add(1);
            this.plotColumnRange.add(fieldLayout.xsize);
        }
        this.plotRowRange = plotIdentSummary.yRowRange;
        // Same rule for rows, using the layout height.
        if (this.plotRowRange != null && this.plotRowRange.isEmpty()) {
            this.plotRowRange = new IntRange();
            this.plotRowRange.add(1);
            this.plotRowRange.add(fieldLayout.ysize);
        }
        
        List<PlotVisitGroup> groups;
        // With no plots there is nothing to group, so the visit list gets an empty group list.
        if (plots.isEmpty()) {
            groups = new ArrayList<>();
        }
        else {
            groups = createPlotGroups(
                    plotsPerGroupResourceProvider,
                    fieldLayout, 
                    buildParams.visitOrder, 
                    buildParams.plotsPerGroup);
        }
        
        PlotVisitList list = new PlotVisitList(
                trial,
                logProvider, 
                plots,
                traitMap, 
                buildParams, 
                traitInstanceById, 
                plotColumnRange, 
                plotRowRange, 
                blockRange,
                groups,
                gradientChoice);
        
        return Either.right(list);
    }
    
    /**
     * Builds the groups for one visit order and gives each its groupIndex in final visit order. It
     * is static and works only from its arguments, so callers can regroup a layout without a
     * builder.
     */
    public static List<PlotVisitGroup> createPlotGroups(
            PlotsPerGroupResourceProvider<?> plotsPerGroupResourceProvider,
            FieldLayout<Plot> fieldLayout, 
            VisitOrder2D visitOrder,
            PlotsPerGroup plotsPerGroup)
    {
        List<PlotVisitGroup> result = null;
        // Origin and orientation together choose one of eight helpers; vertical walks use column
        // clumps and horizontal walks use row clumps.
        switch (visitOrder.origin) {
        case UPPER_LEFT:
            if (Orientation.VERTICAL == visitOrder.orientation) {
                result = createPlotGroupsForUL_DOWN(
                        plotsPerGroupResourceProvider,
                        fieldLayout, visitOrder, plotsPerGroup);
            }
            else {
                result = createPlotGroupsForUL_RIGHT(
                        plotsPerGroupResourceProvider,
                        fieldLayout, visitOrder, plotsPerGroup);
            }
            break;

        case LOWER_LEFT:
            if (Orientation.VERTICAL == visitOrder.orientation) {
                result = createPlotGroupsForLL_UP(
                        plotsPerGroupResourceProvider,
                        fieldLayout, visitOrder, plotsPerGroup);
            }
            else {
                result = createPlotGroupsForLL_RIGHT(
                        plotsPerGroupResourceProvider,
                        fieldLayout, visitOrder, plotsPerGroup);
            }
            break;

        case UPPER_RIGHT:
            if (Orientation.VERTICAL == visitOrder.orientation) {
                result = createPlotGroupsForUR_DOWN(
                        plotsPerGroupResourceProvider,
                        fieldLayout, visitOrder, plotsPerGroup);
            }
            else {
                result = createPlotGroupsForUR_LEFT(
                        plotsPerGroupResourceProvider,
                        fieldLayout, visitOrder, plotsPerGroup);
            }
            break;
        case LOWER_RIGHT:
            if (Orientation.VERTICAL == visitOrder.orientation) {
                result = createPlotGroupsForLR_UP(
                        plotsPerGroupResourceProvider,
                        fieldLayout, visitOrder, plotsPerGroup);
            }
            else {
                result = createPlotGroupsForLR_LEFT(
                        plotsPerGroupResourceProvider,
                        fieldLayout, visitOrder, plotsPerGroup);
            }
            break;
        }
        
        // The helpers list groups run by run in a fixed scan order, so here each group gets a
        // sequence number that reverses every run whose direction is RIGHT_2_LEFT.
        if (visitOrder.isSerpentine()) {
            // The groups are walked in Serpentine order so 
            // we need to make sure we examine them in 
            // the same order
            
            final int runLength;
            // A run is one pass along the walked axis, so its length is the layout width for
            // horizontal walks and the height for vertical ones.
            if (Orientation.HORIZONTAL == visitOrder.orientation) {
                runLength = fieldLayout.xsize;
            }
            else {
                runLength = fieldLayout.ysize;
            }
            int sequenceIndex = 0;
            int increment = 1;

            GroupPlotDirection prevDirection = null;
            final Map<PlotVisitGroup,Integer> visitOrderIndexByGroup = new HashMap<>();
            for (PlotVisitGroup pvg : result) {
                GroupPlotDirection groupDirection = pvg.walkSegment.groupPlotDirection;
                // Example with runLength 4: a LEFT_2_RIGHT run gets 0,1,2,3 and leaves
                // sequenceIndex at 4; the next RIGHT_2_LEFT run starts at 4+3=7 and counts down
                // 7,6,5,4, leaving 3; a following LEFT_2_RIGHT run starts at 3+4+1=8 and gets
                // 8,9,10,11. Sorting then puts the middle run in reverse list order.
                if (prevDirection != null && !groupDirection.equals(prevDirection)) {
                    // Direction has changed
                    // so perform a skip
                    if (GroupPlotDirection.RIGHT_2_LEFT == groupDirection) {
                        sequenceIndex = sequenceIndex + runLength - 1;
                        increment = -1;
                    }
                    else {
                        sequenceIndex = sequenceIndex + runLength + 1;
                        increment = 1;
                    }
                    visitOrderIndexByGroup.put(pvg, sequenceIndex);
                }
                else {
                    visitOrderIndexByGroup.put(pvg, sequenceIndex);
                }
                
                sequenceIndex += increment;
                
                prevDirection = groupDirection;
            }
            
            // Every group in the result was given a number in the loop above, so the lookups here
            // find an entry for each group.
            Collections.sort(result, new Comparator<PlotVisitGroup>() {
                @Override
                public int compare(PlotVisitGroup lhs, PlotVisitGroup rhs) {
                    Integer lh = visitOrderIndexByGroup.get(lhs);
                    Integer rh = visitOrderIndexByGroup.get(rhs);
                    
                    return lh.compareTo(rh);
                }
            });
            
            // Indices are given only after sorting, so groupIndex matches the serpentine visit
            // order.
            int groupIndex = 0;
            for (PlotVisitGroup pvg : result) {
                pvg.setGroupIndex(groupIndex++);
            }
        }
        else {
            // Non-serpentine orders keep the order the helper produced.
            int groupIndex = 0;
            for (PlotVisitGroup pvg : result) {
                pvg.setGroupIndex(groupIndex++);
            }
        }
        
        return result;
    }
    
    /**
     * Each corner helper follows the same pattern: clump one axis into groups of the configured
     * plot count, list the other axis in the direction that leaves the chosen corner, then walk.
     * The helpers differ only in the increasing or decreasing calls they use and the last argument
     * they pass to the clump call.
     */
    private static List<PlotVisitGroup> createPlotGroupsForUL_DOWN(
            PlotsPerGroupResourceProvider<?> plotsPerGroupResourceProvider,
            FieldLayout<Plot> fieldLayout, VisitOrder2D visitOrder, PlotsPerGroup plotsPerGroup) 
    {
        List<List<Integer>> xColumnGroups = fieldLayout.xClumpsIncreasing(
                plotsPerGroupResourceProvider.getNumberOfPlots(plotsPerGroup), 
                visitOrder.isSerpentine(), 
                0);

        int[] rows = fieldLayout.yIncreasing();
        
        List<PlotVisitGroup> groups = walkingUpOrDown( 
                plotsPerGroupResourceProvider,
                fieldLayout, visitOrder, plotsPerGroup, xColumnGroups, rows);

        return groups;
    }

    /**
     * Top row first, columns scanned from the left, rows clumped downward.
     */
    private static List<PlotVisitGroup> createPlotGroupsForUL_RIGHT(
            PlotsPerGroupResourceProvider<?> plotsPerGroupResourceProvider,
            FieldLayout<Plot> fieldLayout, VisitOrder2D visitOrder, PlotsPerGroup plotsPerGroup) 
    {
        int[] columns = fieldLayout.xIncreasing();
        
        List<List<Integer>> yRowGroups = fieldLayout.yClumpsIncreasing(
                plotsPerGroupResourceProvider.getNumberOfPlots(plotsPerGroup), 
                visitOrder.isSerpentine(), 
                1);

        List<PlotVisitGroup> groups = walkingLeftOrRight(
                plotsPerGroupResourceProvider,
                fieldLayout, visitOrder, plotsPerGroup, columns, yRowGroups);

        return groups;
    }

    /**
     * Column clumps run from the right edge, and each clump is walked from the top row down.
     */
    private static List<PlotVisitGroup> createPlotGroupsForUR_DOWN(
            PlotsPerGroupResourceProvider<?> plotsPerGroupResourceProvider,
            FieldLayout<Plot> fieldLayout,
            VisitOrder2D visitOrder,
            PlotsPerGroup plotsPerGroup) 
    {
        List<List<Integer>> xColumnGroups = fieldLayout.xClumpsDecreasing(
                plotsPerGroupResourceProvider.getNumberOfPlots(plotsPerGroup), 
                visitOrder.isSerpentine(), 
                1);

        int[] rows = fieldLayout.yIncreasing();
        
        List<PlotVisitGroup> groups = walkingUpOrDown(
                plotsPerGroupResourceProvider,
                fieldLayout, visitOrder, plotsPerGroup, xColumnGroups, rows);

        return groups;
    }

    /**
     * Columns are scanned right to left within each row clump, and row clumps run from the top
     * down.
     */
    private static List<PlotVisitGroup> createPlotGroupsForUR_LEFT(
            PlotsPerGroupResourceProvider<?> plotsPerGroupResourceProvider,
            FieldLayout<Plot> fieldLayout, VisitOrder2D visitOrder, PlotsPerGroup plotsPerGroup) 
    {
        int[] columns = fieldLayout.xDecreasing();
        
        List<List<Integer>> yRowGroups = fieldLayout.yClumpsIncreasing(
                plotsPerGroupResourceProvider.getNumberOfPlots(plotsPerGroup), 
                visitOrder.isSerpentine(), 
                0);             

        List<PlotVisitGroup> groups = walkingLeftOrRight(
                plotsPerGroupResourceProvider,
                fieldLayout, visitOrder, plotsPerGroup, columns, yRowGroups);

        return groups;
    }

    /**
     * Column clumps run from the right, walked from the bottom row up.
     */
    private static List<PlotVisitGroup> createPlotGroupsForLR_UP(
            PlotsPerGroupResourceProvider<?> plotsPerGroupResourceProvider,
            FieldLayout<Plot> fieldLayout,
            VisitOrder2D visitOrder,
            PlotsPerGroup plotsPerGroup) 
    {
        List<List<Integer>> xColumnGroups = fieldLayout.xClumpsDecreasing(
                plotsPerGroupResourceProvider.getNumberOfPlots(plotsPerGroup), 
                visitOrder.isSerpentine(), 
                0);

        int[] rows = fieldLayout.yDecreasing();
        
        List<PlotVisitGroup> groups = walkingUpOrDown(
                plotsPerGroupResourceProvider,
                fieldLayout, visitOrder, plotsPerGroup, xColumnGroups, rows);

        return groups;
    }

    /**
     * Columns are scanned right to left, and row clumps run from the bottom up.
     */
    private static List<PlotVisitGroup> createPlotGroupsForLR_LEFT(
            PlotsPerGroupResourceProvider<?> plotsPerGroupResourceProvider,
            FieldLayout<Plot> fieldLayout, VisitOrder2D visitOrder, PlotsPerGroup plotsPerGroup) 
    {
        int[] columns = fieldLayout.xDecreasing();
        
        List<List<Integer>> yRowGroups = fieldLayout.yClumpsDecreasing(
                plotsPerGroupResourceProvider.getNumberOfPlots(plotsPerGroup), 
                visitOrder.isSerpentine(), 
                1);

        List<PlotVisitGroup> groups = walkingLeftOrRight(
                plotsPerGroupResourceProvider,
                fieldLayout, visitOrder, plotsPerGroup, columns, yRowGroups);

        return groups;
    }    

    /**
     * Column clumps run from the left, walked from the bottom row up.
     */
    private static List<PlotVisitGroup> createPlotGroupsForLL_UP(
            PlotsPerGroupResourceProvider<?> plotsPerGroupResourceProvider,
            FieldLayout<Plot> fieldLayout,
            VisitOrder2D visitOrder,
            PlotsPerGroup plotsPerGroup) 
    {
        List<List<Integer>> xColumnGroups = fieldLayout.xClumpsIncreasing(
                plotsPerGroupResourceProvider.getNumberOfPlots(plotsPerGroup), 
                visitOrder.isSerpentine(), 
                1);

        int[] rows = fieldLayout.yDecreasing();
        
        List<PlotVisitGroup> groups = walkingUpOrDown(
                plotsPerGroupResourceProvider,
                fieldLayout, visitOrder, plotsPerGroup, xColumnGroups, rows);

        return groups;
    }

    /**
     * Columns are scanned left to right, and row clumps run from the bottom up.
     */
    private static List<PlotVisitGroup> createPlotGroupsForLL_RIGHT(
            PlotsPerGroupResourceProvider<?> plotsPerGroupResourceProvider,
            FieldLayout<Plot> fieldLayout, VisitOrder2D visitOrder, PlotsPerGroup plotsPerGroup) 
    {
        int[] columns = fieldLayout.xIncreasing();
        
        List<List<Integer>> yRowGroups = fieldLayout.yClumpsDecreasing(
                plotsPerGroupResourceProvider.getNumberOfPlots(plotsPerGroup), 
                visitOrder.isSerpentine(), 
                0);

        List<PlotVisitGroup> groups = walkingLeftOrRight(
                plotsPerGroupResourceProvider,
                fieldLayout, visitOrder, plotsPerGroup, columns, yRowGroups);

        return groups;
    }

    /**
     * For each clump of rows it takes one column at a time and gathers that column's cells within
     * the clump as one group. A group's position is its column's place in the scan and its clump
     * number, and each group's walk segment carries the clump number, the current arrow and the
     * plot direction.
     */
    private static List<PlotVisitGroup> walkingLeftOrRight(
            PlotsPerGroupResourceProvider<?> plotsPerGroupResourceProvider, 
            FieldLayout<Plot> fieldLayout,
            VisitOrder2D visitOrder,
            PlotsPerGroup plotsPerGroup, int[] columns, List<List<Integer>> yRowGroups) 
    {
        List<PlotVisitGroup> groups = new ArrayList<>();

        GroupPlotDirection plotDirection = GroupPlotDirection.LEFT_2_RIGHT;
        // The arrow starts pointing away from the starting edge and flips only when the plot
        // direction changes between clumps.
        UpDownLeftRight udlr = visitOrder.isLeftEdge() ? UpDownLeftRight.RIGHT : UpDownLeftRight.LEFT;

        int groupY = 0;
        
        Plot[] plotsInGroup = null;
        
        for (List<Integer> yRows : yRowGroups) {
            
            // groupX counts scanned columns, not created groups, so a column with no plots leaves
            // a gap and later groups keep their grid position.
            int groupX = 0; // reset for each group of rows
            
            for (int x : columns) {
                plotsInGroup = collectVerticalGroupPlots(
                        plotsPerGroupResourceProvider,
                        fieldLayout, plotsPerGroup, x, yRows);
                if (plotsInGroup != null) {
                    XYPos groupXY = new XYPos(groupX, groupY);
                    WalkSegment ws = new  WalkSegment(groupY, udlr, plotDirection);
                    PlotVisitGroup pvg = new PlotVisitGroup(groupXY, plotsInGroup, ws);
                    groups.add(pvg);
                }
                groupX += 1;
            }
            
            groupY += 1;

            GroupPlotDirection prev = plotDirection;
            // Whether the direction changes between clumps is decided by GroupPlotDirection.other
            // for this visit order; the arrow follows that decision.
            plotDirection = plotDirection.other(visitOrder);
            if (plotDirection != prev) {
                udlr = udlr.opposite();
            }
            
            if (DEBUG) {
                System.out.println("-- " + udlr + "/" + plotDirection);
            }
        }
        
        return groups;
    }

    /**
     * Mirror of walkingLeftOrRight: for each clump of columns it walks the listed rows, gathering
     * each row's cells within the clump as one group whose walk segment carries the clump number.
     */
    private static List<PlotVisitGroup> walkingUpOrDown(
            PlotsPerGroupResourceProvider<?> plotsPerGroupResourceProvider, 
            FieldLayout<Plot> fieldLayout,
            VisitOrder2D visitOrder,
            PlotsPerGroup plotsPerGroup, 
            List<List<Integer>> xColumnGroups, 
            int[] rows) 
    {
        List<PlotVisitGroup> groups = new ArrayList<>();

        GroupPlotDirection plotDirection = GroupPlotDirection.LEFT_2_RIGHT;
        // Starts pointing up when the visit begins on the bottom edge, otherwise down.
        UpDownLeftRight udlr = visitOrder.isBottomEdge() ? UpDownLeftRight.UP : UpDownLeftRight.DOWN;
        
        int groupX = 0;
        Plot[] plotsInGroup = null;
        
        for (List<Integer> xColumns : xColumnGroups) {
            
            // groupY counts scanned rows, so rows that yield no group still advance it.
            int groupY = 0;
            for (int y : rows) {
                
                plotsInGroup = collectHorizontalGroupPlots(
                        plotsPerGroupResourceProvider,
                        fieldLayout, plotsPerGroup, xColumns, y);
                if (plotsInGroup != null) {
                    XYPos groupXY = new XYPos(groupX, groupY);
                    WalkSegment ws = new  WalkSegment(groupX, udlr, plotDirection);
                    PlotVisitGroup pvg = new PlotVisitGroup(groupXY, plotsInGroup, ws);
                    groups.add(pvg);
                }
                groupY += 1;
            }
            groupX += 1; // moving on to the next group of columns
            
            GroupPlotDirection prev = plotDirection;
            plotDirection = plotDirection.other(visitOrder);
            if (prev != plotDirection) {
                udlr = udlr.opposite();
            }
            
            if (DEBUG) {
                System.out.println("-- " + udlr + "/" + plotDirection);
            }
        }
        return groups;
    }

    /**
     * Returns the plots at one row across the given columns, in clump order, or null when every
     * cell is empty so the caller makes no group.
     */
    private static Plot[] collectHorizontalGroupPlots(
            PlotsPerGroupResourceProvider<?> plotsPerGroupResourceProvider,
            FieldLayout<Plot> fieldLayout,
            PlotsPerGroup plotsPerGroup, 
            List<Integer> xColumns, 
            int yRow)
    {
    	boolean anyPlots = false;
        // The array length is the configured plot count, so a clump must hold no more columns than
        // that; a shorter clump leaves trailing slots null.
        Plot[] groupPlots = new Plot[plotsPerGroupResourceProvider.getNumberOfPlots(plotsPerGroup)];
        int groupIndex = 0;
        for (Integer x : xColumns) {
            // Layout cells are indexed row first, then column; empty cells stay as null slots so
            // each plot keeps its position in the group.
            Plot plot = fieldLayout.cells[yRow][x];
            groupPlots[groupIndex++] = plot;
            
            if (plot != null) {
            	anyPlots = true;
            }
        }
        
        return anyPlots ? groupPlots : null;
    }
    
    /**
     * Column counterpart of collectHorizontalGroupPlots: plots at one column down the given rows,
     * or null when the clump is empty there.
     */
    private static Plot[] collectVerticalGroupPlots(
            PlotsPerGroupResourceProvider<?> plotsPerGroupResourceProvider,
            FieldLayout<Plot> fieldLayout,
            PlotsPerGroup plotsPerGroup, 
            int xColumn, 
            List<Integer> yRows)
    {
    	boolean anyPlots = false;
        Plot[] groupPlots = new Plot[plotsPerGroupResourceProvider.getNumberOfPlots(plotsPerGroup)];
        int groupIndex = 0;
        for (Integer y : yRows) {
            Plot plot = fieldLayout.cells[y][xColumn];
            groupPlots[groupIndex++] = plot;

            if (plot != null) {
            	anyPlots = true;
            }
        }
        
        return anyPlots ? groupPlots : null;
    }

	/**
	 * Returns the layout stored by the last successful create, or null before one has run.
	 */
	public FieldLayout<Plot> getFieldLayout() {
		return fieldLayout;
	}
}
