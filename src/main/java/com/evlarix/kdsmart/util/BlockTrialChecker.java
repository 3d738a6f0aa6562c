/*
 * Moves each plot's block number out of a plot attribute into the plot's own block field. It then
 * deletes the block, BlockX and BlockY attributes with their values, and saves a new block-based
 * plot ident summary on the trial. Two entry points decide from the stored summary string whether
 * a trial qualifies, and both share cleanTrial. Data problems such as a bad block value or a
 * missing block attribute come back as a right result. SQL, IO and number parsing exceptions come
 * back as a left IOException.
 */
package com.evlarix.kdsmart.util;

import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.SampleGroupChoice;
import com.evlarix.kdsmart.db.TrialItemVisitor;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.scoring.IntRange;
import com.evlarix.util.Either;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BlockTrialChecker {

    private KDSmartDatabase db;
    private static final String BLOCK = "Block";
    private static final String BLOCKX = "BlockX";
    private static final String BLOCKY = "BlockY";

    public BlockTrialChecker(KDSmartDatabase db) {
        this.db = db;
    }

    // If a trial doesn't need cleaning the return value should be right(SKIP_TRIAL);
    public Either<IOException, BlockTrialCheckResult> cleanBlockTrial(Trial t, PlotAttribute blockPlotAttribute) {
        BlockTrialCheckResult result = BlockTrialCheckResult.SKIP_TRIAL;

        if ( t == null ) {
            return Either.right(result);
        }
        try {

            String plotIdentSummaryFromDB = db.readPlotIdentSummaryStringFromDb(t);
            if ( !plotIdentSummaryFromDB.startsWith("B") ) {
                // Most important test. If there is no Block in the plotIdentSummary, leave for later.
                return Either.right(result);
            }
            // Now we know it has a Block in it.
            if ( plotIdentSummaryFromDB.contains("BR") ) {
                return Either.right(result);
            }
            return cleanTrial(t, blockPlotAttribute);

        } catch (SQLException e) {
            e.printStackTrace();
            return Either.left(new IOException(e));
        } catch (IOException e) {
            e.printStackTrace();
            return Either.left(e);
        } catch (NumberFormatException e) {
            return Either.left(new IOException(e));
        }
    }

    // Check imported trial
    public Either<IOException, BlockTrialCheckResult> cleanImportedBlockTrial(Trial trial,
                                                                              PlotAttribute blockPlotAttribute) {
        BlockTrialCheckResult result = BlockTrialCheckResult.SKIP_TRIAL;

        if ( trial == null ) {
            return Either.right(result);
        }
        try {

            String plotIdentSummaryFromDB = db.readPlotIdentSummaryStringFromDb(trial);
            boolean cleanNeeded = trial.getPlotIdentOption().isUsingPlotBlock(); // Plot Block
            if (plotIdentSummaryFromDB.contains("BR") || !cleanNeeded ) {
                return Either.right(result);
            }
            if ( !plotIdentSummaryFromDB.startsWith("P") ) {
                // Only a plotIdentSummary that starts with a Plot is cleaned here.
                return Either.right(result);
            }
            // Now we know it has a Plot in it.
            return cleanTrial(trial, blockPlotAttribute);

        } catch (SQLException e) {
            e.printStackTrace();
            return Either.left(new IOException(e));
        } catch (IOException e) {
            e.printStackTrace();
            // Unlike cleanBlockTrial, the IOException is wrapped in a new IOException rather than
            // returned as is.
            return Either.left(new IOException(e));
        } catch (NumberFormatException e) {
            return Either.left(new IOException(e));
        }
    }

    /**
     * Loads all plots with their attribute values, then checks each plot in turn. It returns at
     * the first plot with a bad block value or no block attribute, before any attribute deletion
     * or trial save. Plots already saved earlier in the loop stay saved.
     */
    private Either<IOException, BlockTrialCheckResult> cleanTrial(final Trial t, final PlotAttribute blockPlotAttribute) throws SQLException, IOException,
            NumberFormatException {
        List<Plot> plotList = new ArrayList<>() ;
        TrialItemVisitor<Plot> plotItemVisitor = new TrialItemVisitor<Plot>() {
            @Override
            public void setExpectedItemCount(int expectedCount) {

            }

            @Override
            public boolean consumeItem(Plot item) throws IOException {
                plotList.add(item);
                return true;
            }
        };
        db.visitPlotsForTrial(t.getTrialId(), SampleGroupChoice.KDSMART_SAMPLE_GROUP, KDSmartDatabase
                .WithPlotAttributesOption.WITH_PLOT_ATTRIBUTES, plotItemVisitor);

        List<PlotAttribute> trialPlotAttributes = new ArrayList<>();
        // A null list from the database is treated as an empty one.
        List<PlotAttribute> plotAttributes = db.getAllPlotAttributesForTrial(t.getTrialId());
        if (null != plotAttributes) {
            trialPlotAttributes.addAll(plotAttributes);
        }

        List<PlotAttribute> plotAttributesToRemove = new ArrayList<>();
        List<PlotAttributeValue> plotAttributeValuesToRemove = new ArrayList<>();
        // Tracks the span of user plot ids and block numbers seen; together they form the new
        // summary.
        IntRange plotIdRange = new IntRange();
        IntRange blockRange = new IntRange();
        for (Plot p : plotList) {
            // Reset for each plot, so every plot must carry its own block value.
            boolean blockAttributeFound = false;

            if ( p.getUserPlotId() != null ) {
                plotIdRange.add(p.getUserPlotId().intValue());
            }
            for (PlotAttribute pa : trialPlotAttributes) {
                boolean needsSaving = false;
                // Attributes with no value on this plot are skipped, and only the first value is
                // read.
                List<PlotAttributeValue> values = p.getPlotAttributeValueStringForPlotAttribute(pa);
                if (values.isEmpty())
                    continue;
                String stringPlotAttributeValue = values.get(0).getAttributeValue();
                // An attribute counts as the block attribute if its alias is "Block", ignoring
                // case, or if it equals the attribute the caller chose.
                if (useThisAsBlockPlotAttribute(pa, blockPlotAttribute)) {
                    // Extract blocks
                    try {
                        // For example, "3" sets block 3. "-1" gives an invalid block result, and
                        // "A" throws here and gives the same result as a right, not a left.
                        int plotBlock = Integer.parseInt(stringPlotAttributeValue);
                        if ( plotBlock < 0 ) {
                            // Invalid block value;
                            return Either.right(BlockTrialCheckResult.invalidBlockValue(stringPlotAttributeValue));
                        }
                        needsSaving = true;
                        blockAttributeFound = true;
                        p.setPlotBlock(plotBlock);
                        blockRange.add(plotBlock);
                        // The same attribute is added once per plot that carries it, so this list
                        // can hold repeats when it is handed to the delete.
                        plotAttributesToRemove.add(pa);
                        plotAttributeValuesToRemove.addAll(values);
                    } catch (NumberFormatException e) {
                        return Either.right(BlockTrialCheckResult.invalidBlockValue(stringPlotAttributeValue));
                    }
                }

                // BlockX and BlockY are matched by name rather than alias, and removed whether or
                // not they were used.
                if ( pa.getPlotAttributeName().equalsIgnoreCase(BLOCKX) ) {
                    plotAttributesToRemove.add(pa);
                    plotAttributeValuesToRemove.addAll(values);
                }

                if ( pa.getPlotAttributeName().equalsIgnoreCase(BLOCKY) ) {
                    plotAttributesToRemove.add(pa);
                    plotAttributeValuesToRemove.addAll(values);
                }

                // Saved here inside the attribute loop, once for each attribute that set a block
                // on this plot.
                if (needsSaving) {
                    db.savePlot(p, true);
                }
            }
            if ( !blockAttributeFound ) {
                return Either.right(BlockTrialCheckResult.CANT_FIND_BLOCK_PA);
            }
        }
        // Runs only after every plot passed, so attributes are removed only when the whole trial
        // converted.
        db.deletePlotAttributeAndPlotAttributeValue(plotAttributesToRemove, plotAttributeValuesToRemove);

        // Built from the ranges collected above; plots without a user plot id add nothing to the
        // plot id range.
        PlotIdentSummary summary = PlotIdentSummary.createForBlock(plotIdRange, blockRange);
        t.setPlotIdentSummary(summary);
        db.saveTrial(t);
        return Either.right(BlockTrialCheckResult.IMPORT_SUCCESFULL);
    }

    /**
     * The alias check comes first, so an attribute aliased "Block" wins even when the caller
     * selected a different one.
     */
    private boolean useThisAsBlockPlotAttribute(PlotAttribute plotAttribute, PlotAttribute userSelectedPlotAttribute) {
        if ( BLOCK.equalsIgnoreCase(plotAttribute.getPlotAttributeAlias()) ) {
            return true;
        } else {
            if ( plotAttribute.equals(userSelectedPlotAttribute) ) {
                return true;
            }
        }
        return false;
    }

}
