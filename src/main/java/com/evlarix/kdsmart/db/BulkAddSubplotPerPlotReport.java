/*
 * Serializable report on one plot after subplots are added in bulk: the plot id, an outcome
 * category and free text.
 */
package com.evlarix.kdsmart.db;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BulkAddSubplotPerPlotReport implements Serializable {

    public BulkAddSubplotPerPlotReport() {}

    public String getReportText() {
        return reportText;
    }

    public void setReportText(String reportText) {
        this.reportText = reportText;
    }

    public BulkSubplotReportCategory getLevel() {
        return level;
    }

    public void setLevel(BulkSubplotReportCategory level) {
        this.level = level;
    }

    public int getPlotId() {
        return plotId;
    }

    public void setPlotId(int id) {
        this.plotId = id;
    }

    /**
     * Gson reads and writes these fields under the JSON keys "report", "level" and "plot", so
     * renaming the Java fields leaves the JSON form unchanged.
     */
    @SerializedName("report")
    private String reportText;

    @SerializedName("level")
    private BulkSubplotReportCategory level;

    @SerializedName("plot")
    private int plotId;

}
