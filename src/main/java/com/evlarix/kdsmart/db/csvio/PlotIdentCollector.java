/*
 * Collects and validates how each imported row identifies its plot: by plot ID, block, column and
 * row, and barcode. The caller first sets which identifiers are in use, through initialiseUsing or
 * the setUsing methods, before any rows are checked. It then calls collectPlotIdentifiers once per
 * data line, which returns the first ImportError for that line or null. Across those calls the
 * object fills shared state: a barcode set that spans all trials, per-trial block, plot ID and XY
 * sets, and column and row ranges that span all trials. getPlotIdentSummary reads that state once
 * collection is done.
 */
package com.evlarix.kdsmart.db.csvio;

import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.scoring.IntRange;
import com.evlarix.util.Check;
import com.evlarix.util.LogProvider;
import com.evlarix.util.XYPos;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is used during import to accumulate
 * information about the ways plots were identified
 * in the import data source:
 * <ul>
 *     <li>Plot ID</li>
 *     <li>Plot Block</li>
 *     <li>Plot Row and Column</li>
 *     <li>Plot Barcode</li>
 * </ul>
 */
public class PlotIdentCollector {

    /**
     * Lets the caller switch off the empty-barcode and duplicate-barcode errors; only
     * ERROR_IF_BARCODE_PROBLEM turns them on.
     */
    public enum BarcodeCheck {
        ERROR_IF_BARCODE_PROBLEM,
        NO_BARCODE_CHECK_ERROR
        ;
        boolean wantCheck() {
            return this == ERROR_IF_BARCODE_PROBLEM;
        }
    }

    /**
     * XY positions seen per trial, checked only when block identification is not in use.
     */
    private final Map<String,Set<XYPos>> uniqueXYpositionsByTrialName = new HashMap<>();
    /**
     * Not keyed by trial, so the same barcode appearing in two different trials is reported as a
     * duplicate.
     */
    private final Set<String> uniquePlotBarcodes = new HashSet<>();
    /**
     * One checker per trial, created lazily on the first row of that trial; holds the block range
     * and the XY positions per block.
     */
    private final Map<String,BlockUniquenessChecker> blockUniquinessCheckerMap = new HashMap<>();
    /**
     * Plot IDs seen per trial, created lazily; also the source of the plot ID range in the
     * summary.
     */
    private final Map<String,PlotIdUniquessChecker> plotIdUniquinessCheckerMap = new HashMap<>();

    private final String TAG = PlotIdentCollector.class.getSimpleName();
    /**
     * These ranges are shared by every trial rather than kept per trial.
     */
    private final IntRange xColumnRange = new IntRange();
    private final IntRange yRowRange = new IntRange();
    /**
     * Display names of the identifier headings, used to build error messages.
     */
    private final Map<ImportAsHeading.ImportAs, String> importAsNames =
            new HashMap<>();

    /**
     * Set by every identifier except barcode, so a barcode column alone does not count as
     * identifying plots.
     */
    private boolean anyPlotIdentifiers;
    private boolean usingPlotId;
    private boolean usingPlotX;
    private boolean usingPlotY;
    private boolean usingPlotBarcode;
    private boolean usingPlotBlock;

    public PlotIdentCollector(ImportAsResourceIdProvider resPro) {
        for(ImportAsHeading.ImportAs ias : ImportAsHeading.ImportAs.PLOT_BLOCK_PLOT_ID_COLUMN_AND_ROW_PLOT_BARCODE) {
            String s = ias.getString(resPro);
            // Strips a leading run of asterisks plus one space, so "** Plot ID" is stored as "Plot
            // ID".
            importAsNames.put(ias, s.replaceAll("^\\*+ ", ""));
        }
    }

    /**
     * Block counts only together with column and row, the same condition collectPlotIdentifiers
     * requires before it checks blocks.
     */
    public boolean isUsingPlotBlock() {
        return usingPlotBlock && usingPlotX && usingPlotY;
    }

    /**
     * Headings chosen as anything other than the five plot identifiers are ignored. Flags are only
     * ever set to true here, so earlier setter calls are kept.
     */
    public void initialiseUsing(ParsedHeadingInfo<Plot> phi) {
        List<ImportAsHeading> importAsHeadings = phi.getImportAsHeadings(ImportAsHeading.ImportAs.PLOT_BLOCK_PLOT_ID_COLUMN_AND_ROW_PLOT_BARCODE);
        for(ImportAsHeading iashdg : importAsHeadings) {
            switch (iashdg.importAsChosen) {
                case PLOT_BARCODE:
                    usingPlotBarcode = true;
                    break;
                case PLOT_BLOCK:
                    usingPlotBlock = true;
                    break;
                case PLOT_COLUMN:
                    usingPlotX = true;
                    break;
                case PLOT_ID:
                    usingPlotId = true;
                    break;
                case PLOT_ROW:
                    usingPlotY = true;
                    break;
                default:
                    break;
            }
        }

        // Barcode is left out, which matches the rule for anyPlotIdentifiers.
        anyPlotIdentifiers = usingPlotId | usingPlotX | usingPlotY | usingPlotBlock;
    }

    public void setUsingPlotBarcode() {
        usingPlotBarcode = true;
    }

    public void setUsingPlotId() {
        this.usingPlotId = true;
        anyPlotIdentifiers = true;
    }

    public void setUsingPlotX() {
        this.usingPlotX = true;
        anyPlotIdentifiers = true;
    }

    public void setUsingPlotY() {
        this.usingPlotY = true;
        anyPlotIdentifiers = true;
    }

    /**
     * Block checking reads column and row, so choosing block also turns those two on.
     */
    public void setUsingPlotBlock() {
        this.usingPlotBlock = true;
        usingPlotX = true;
        usingPlotY = true;
        anyPlotIdentifiers = true;
    }

    /**
     * Checks run in a fixed order: block section, plot ID, range update, then missing or duplicate
     * barcode outside block mode, then XY duplicate. The first failure returns at once, so a line
     * that fails early adds nothing to the later sets or ranges. A null result means the line
     * passed.
     */
    public ImportError collectPlotIdentifiers(int lineNumber,
                                              Plot plot,
                                              String uniqueTrialName,
                                              BarcodeCheck barcodeCheck,
                                              LogProvider logPro)
    {

        // A missing plot, or a file using only barcodes, fails every line.
        if(!anyPlotIdentifiers || plot == null) {
            return new ImportError(lineNumber, "No Plot Identifiers used");
        }

        String barcode = plot.getBarcode();

        // In block mode, XY uniqueness is checked per block instead of per trial, and the barcode
        // checks are done here.
        if(usingPlotBlock) {
            if(!usingPlotX || !usingPlotY) {
                return new ImportError(lineNumber, "No X and Y for Block");
            }

            int x = plot.getPlotColumn();
            int y = plot.getPlotRow();
            int blockNumberInt = plot.getPlotBlock();
            BlockUniquenessChecker checker = blockUniquinessCheckerMap.get(uniqueTrialName);
            if(checker == null) {
                checker = new BlockUniquenessChecker();
                blockUniquinessCheckerMap.put(uniqueTrialName, checker);
            }

            // A negative block, column or row is treated as unset, and the whole block check is
            // skipped for that line.
            if(blockNumberInt > -1 && x > -1 && y > -1) {
                checker.blockRange.add(blockNumberInt);
                XYPos xy = new XYPos(x,y);
                Set<XYPos> setOfUniqueXY = checker.blockUniqueXYPos.get(blockNumberInt);
                if(setOfUniqueXY == null) {
                    setOfUniqueXY = new HashSet<>();
                    checker.blockUniqueXYPos.put(blockNumberInt, setOfUniqueXY);
                }

                // If this returns, the XY position is not recorded, so a corrected retry of the
                // same position is not taken as a duplicate.
                if(barcodeCheck.wantCheck() && usingPlotBarcode && Check.isEmpty(barcode)) {
                    String barcodeHeading = headingOrDefault(ImportAsHeading.ImportAs.PLOT_BARCODE, "Barcode");
                    String plotColumnHeading = headingOrDefault(ImportAsHeading.ImportAs.PLOT_COLUMN, "Column");
                    String plotRowHeading = headingOrDefault(ImportAsHeading.ImportAs.PLOT_ROW, "Row");
                    String barcodeMessage = String.format(
                            "%s for %s,%s: %s , Block %d is not defined",
                            barcodeHeading,
                            plotColumnHeading,
                            plotRowHeading,
                            xy.toString(),
                            blockNumberInt
                    );
                    String valueString = xy.toString() + ":" + blockNumberInt;
                    logPro.e(TAG, barcodeMessage);
                    return ImportError.createRestartWarniing(lineNumber, barcodeMessage, valueString);
                }

                // The barcode is recorded here even if the XY duplicate check below then fails the
                // line.
                if(barcodeCheck.wantCheck() && usingPlotBarcode && ! uniquePlotBarcodes.add(barcode)) {
                    String barcodeHeading = headingOrDefault(ImportAsHeading.ImportAs.PLOT_BARCODE, "Barcode");
                    String plotColumnHeading = headingOrDefault(ImportAsHeading.ImportAs.PLOT_COLUMN, "Column");
                    String plotRowHeading = headingOrDefault(ImportAsHeading.ImportAs.PLOT_ROW, "Row");
                    String barcodeMessage = String.format(
                            "Duplicate %s '%s' for: %s,%s %s , Block %d",
                            barcodeHeading,
                            barcode,
                            plotColumnHeading,
                            plotRowHeading,
                            xy.toString(),
                            blockNumberInt
                    );
                    String valueString = xy.toString() + ":" + blockNumberInt;
                    logPro.e(TAG, barcodeMessage);
                    return ImportError.createRestartWarniing(lineNumber, barcodeMessage, valueString);
                }

                // Positions are unique only within a block: (3,4) in block 1 and (3,4) in block 2
                // are both accepted, but a second (3,4) in block 1 fails.
                if (! setOfUniqueXY.add(xy)) {
                    String plotColumnHeading = headingOrDefault(ImportAsHeading.ImportAs.PLOT_COLUMN, "Column");
                    String plotRowHeading = headingOrDefault(ImportAsHeading.ImportAs.PLOT_ROW, "Row");
                    String msg = String.format(
                            "Duplicate (%s,%s): %s for Block %d",
                            plotColumnHeading,
                            plotRowHeading,
                            xy.toString(),
                            blockNumberInt
                    );
                    logPro.e(TAG, msg);
                    return new ImportError(lineNumber, msg, xy.toString());
                }
            }
        }

        // Duplicate plot IDs are detected per trial, and a null user plot ID is never checked or
        // recorded.
        if(usingPlotId) {
            PlotIdUniquessChecker checker = plotIdUniquinessCheckerMap.get(uniqueTrialName);
            if(checker == null) {
                checker = new PlotIdUniquessChecker();
                plotIdUniquinessCheckerMap.put(uniqueTrialName, checker);
            }
            Set<Integer> plotsIdsSet = checker.uniquePlotIds;
            Integer userPlotId = plot.getUserPlotId();
            if (userPlotId != null && ! plotsIdsSet.add(userPlotId)) {
                return new ImportError(
                    lineNumber,
                    "Duplicate " + importAsNames.get(ImportAsHeading.ImportAs.PLOT_ID) + ": '" + userPlotId +"'"
                            + " for X=" + plot.getPlotColumn()
                            + " Y=" + plot.getPlotRow())
                    ;
            }
        }

        // x and y stay null when their identifier is not in use; the messages and the final XY
        // check rely on that.
        Integer x = null;
        if(usingPlotX) {
            x = plot.getPlotColumn();
            xColumnRange.add(x);
        }

        Integer y = null;
        if(usingPlotY) {
            y = plot.getPlotRow();
            yRowRange.add(y);
        }

        // Limited to non-block mode because block mode has already checked the barcode above.
        boolean plotBarcodeMissing = (
                barcodeCheck.wantCheck()
                        &&
                usingPlotBarcode
                        &&
                ! usingPlotBlock
                        &&
                // check for barcode defined
                Check.isEmpty(barcode)
        );

        if(plotBarcodeMissing) {
            String barcodeHeading = headingOrDefault(ImportAsHeading.ImportAs.PLOT_BARCODE, "Barcode");
            String plotColumnHeading = headingOrDefault(ImportAsHeading.ImportAs.PLOT_COLUMN, "Column");
            String plotRowHeading = headingOrDefault(ImportAsHeading.ImportAs.PLOT_ROW, "Row");

            StringBuilder sb = new StringBuilder();
            sb.append(barcodeHeading)
                    .append(" for: ")
            ;

            if(x != null) {
                sb.append(plotColumnHeading)
                        .append(" ")
                        .append(x)
                ;
                if(y != null) {
                    sb.append(",");
                }
            }
            if(y != null) {
                sb.append(plotRowHeading)
                        .append(" ")
                        .append(y)
                ;
            }

            if(usingPlotId) {
                sb.append(" for Plot Id")
                    .append(plot.getUserPlotId())
                ;
            }
            sb.append(" is not defined");
            String barcodeMessage = sb.toString();
            // Absent parts become empty text; for example, column 3 with no row and no plot ID
            // gives "3,".
            String valueString = (x != null ? x : "") + ","
                    + (y != null ? y : "")
                    + (plot.getUserPlotId() != null ? plot.getUserPlotId() : "");
            logPro.e(TAG, barcodeMessage);
            return ImportError.createRestartWarniing(lineNumber, barcodeMessage, valueString);
        }

        // The add runs last in the chain, so the barcode is recorded only when checking is on,
        // barcodes are in use and block mode is off. The first time a barcode is seen, add returns
        // true and the line passes.
        boolean plotBarcodeNotUnique = (
            barcodeCheck.wantCheck()
                    &&
            usingPlotBarcode
                    &&
            ! usingPlotBlock
                    &&
            ! uniquePlotBarcodes.add(barcode)
        );
        if(plotBarcodeNotUnique) {
            StringBuilder sb = new StringBuilder();
            sb.append("Duplicate (")
                .append(importAsNames.get(ImportAsHeading.ImportAs.PLOT_BARCODE))
                .append(" ")
                .append(barcode)
                .append(" for: ")
                .append(x != null ? importAsNames.get(ImportAsHeading.ImportAs.PLOT_COLUMN) : "")
                .append(" ")
                .append(x != null ? String.valueOf(x) + "," : "")
                .append(y != null ? importAsNames.get(ImportAsHeading.ImportAs.PLOT_ROW) : "")
                .append(" ")
                .append(y != null ? String.valueOf(y) : "")
                .append(usingPlotId ? "for Plot Id" : "")
                .append(usingPlotId ? plot.getUserPlotId() : "")
                .append(")")
            ;
            String barcodeMessage = sb.toString();
            String valueString = (x != null ? x : "") + ","
                    + (y != null ? y : "")
                    + (plot.getUserPlotId() != null ? plot.getUserPlotId() : "");
            logPro.e(TAG, barcodeMessage);
            return ImportError.createRestartWarniing(lineNumber, barcodeMessage, valueString);
        }

        // Block mode has already done its own position check. Without both column and row, there
        // is no position to compare.
        if(usingPlotBlock || x == null || y == null) {
            return null;
        }

        XYPos xypos = new XYPos(x,y);

        Set<XYPos> posInTrial = uniqueXYpositionsByTrialName.get(uniqueTrialName);
        if(posInTrial == null) {
            posInTrial = new HashSet<>();
            uniqueXYpositionsByTrialName.put(uniqueTrialName, posInTrial);
        }
        // A second row with position (2,5) in the same trial fails, while (2,5) in a different
        // trial is accepted because each trial has its own set.
        if(! posInTrial.add(xypos)) {
            StringBuilder sb = new StringBuilder();
            sb.append("Duplicate (")
                .append(importAsNames.get(ImportAsHeading.ImportAs.PLOT_COLUMN))
                .append(",")
                .append(importAsNames.get(ImportAsHeading.ImportAs.PLOT_ROW))
                .append(")")
                .append(" In Trial ")
                .append(uniqueTrialName)
                .append(": ")
                .append(xypos)

                ;
            if(usingPlotId) {
                sb.append(" for userPlotId=")
                    .append(plot.getUserPlotId());
            }

            String msg = sb.toString();
            String valueString = x + "," + y;
            logPro.e(TAG, msg);
            return new ImportError(lineNumber, msg, valueString);
        }

        return null;
    }

    /**
     * Falls back to the given plain word when no heading name was stored or the stored name is
     * empty.
     */
    private String headingOrDefault(ImportAsHeading.ImportAs importAs, String defalt) {
        String heading = importAsNames.get(importAs);
        return Check.isEmpty(heading) ? defalt : heading;
    }

    /**
     * Builds the plot ID range from the named trial's IDs. It returns a block summary only when
     * block is selected and that trial went through the block checks. Otherwise it returns an XY
     * summary whose column and row ranges cover all trials collected.
     */
    public PlotIdentSummary getPlotIdentSummary(boolean isBlockSelected, String trialName)
    {
        IntRange plotIdentRange = new IntRange();

        PlotIdUniquessChecker checker = plotIdUniquinessCheckerMap.get(trialName);
        if(checker != null) {
            for(Integer id : checker.uniquePlotIds) {
                plotIdentRange.add(id);
            }
        }

        if(isBlockSelected) {
            BlockUniquenessChecker blockChecker = blockUniquinessCheckerMap.get(trialName);

            if(blockChecker != null) {
                return PlotIdentSummary.createForBlock(plotIdentRange, blockChecker.blockRange);
            }
        }

        return PlotIdentSummary.createForXY(plotIdentRange, xColumnRange, yRowRange);
    }

}
