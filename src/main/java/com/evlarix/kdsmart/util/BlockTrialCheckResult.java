/*
 * Reports the outcome of a block trial clean as a readable message. Three shared constants cover
 * the fixed outcomes, and a factory builds a fresh result for each invalid block value.
 */
package com.evlarix.kdsmart.util;

public class BlockTrialCheckResult {
    public static final BlockTrialCheckResult IMPORT_SUCCESFULL = new BlockTrialCheckResult("Block Trial Cleaned successfully");
    public static final BlockTrialCheckResult SKIP_TRIAL = new BlockTrialCheckResult("Block Trial does not need cleaning");
    public static final BlockTrialCheckResult CANT_FIND_BLOCK_PA = new BlockTrialCheckResult("Could not " +
            "find Block Plot Attribute");

    /**
     * Creates a new instance per call, so results from here can only be told apart by their
     * description, not by identity.
     */
    public static final BlockTrialCheckResult invalidBlockValue(String blockValue) {
        return new BlockTrialCheckResult("Invalid block value: '" + blockValue + "'");
    }

    private String desc;

    private BlockTrialCheckResult(String desc) {
        this.desc = desc;
    }

    public String getDescription() { return desc; }


}
