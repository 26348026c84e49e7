/*
 * Holds a progress snapshot for JSON: a fraction becomes a percent string, plus row and byte
 * counts. In JSON, processedRows is named extractedRows, fetchedBytes is named extractedBytes, and
 * both totals are left out. The ExtractingProgress constructor copies every counter, while the
 * double-only constructor leaves the counts null, and toString then omits them.
 */
package com.amazon.dmt.json.extractor;

import com.amazon.dmt.DmtSettingsExt;
import com.amazon.dmt.extractor.ExtractingProgress;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ActionProgress implements Serializable {
    private static final long serialVersionUID = 1064983943315709252L;
    private static final DecimalFormat DECIMAL_FORMAT;
    
    static {
        // Only the first character of the configured separator is used as the decimal separator.
        String decimalSeparatorForCommunication = DmtSettingsExt.getDecimalSeparatorForCommunication();
        DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
        decimalFormatSymbols.setDecimalSeparator(decimalSeparatorForCommunication.charAt(0));
        // The pattern keeps at most one fraction digit and appends a literal percent sign. For
        // example, a progress of 0.4567 gives 45.67, which is written as "45.7%", and 0.5 gives
        // "50%".
        DECIMAL_FORMAT = new DecimalFormat("###.#'%'");
        DECIMAL_FORMAT.setDecimalFormatSymbols(decimalFormatSymbols);
    }
    private String completed;
    @JsonProperty("extractedRows")
    private Long processedRows;
    @JsonIgnore
    private Long totalRows;
    @JsonIgnore
    private Long totalBytes;
    @JsonProperty("extractedBytes")
    private Long fetchedBytes;

    /**
     * Constructor for a progress without row and byte counts
     *
     * @param progress progress as a fraction of 1
     */
    public ActionProgress(double progress) {
        // Progress is a fraction of 1, so it is scaled to a percentage before formatting.
        this.completed = DECIMAL_FORMAT.format(progress * 100);
    }

    public ActionProgress(ExtractingProgress progress) {
        this(progress.getProgress(), progress.getProcessedRowNum(), progress.getTotalRows(), progress.getFetchedBytes(),
                progress.getTotalBytes());
    }

    /**
     * Note the argument order: fetchedBytes comes before totalBytes, unlike the order of the rows
     * arguments.
     */
    public ActionProgress(double progress, long processedRows, long totalRows, long fetchedBytes, long totalBytes) {
        this.completed = DECIMAL_FORMAT.format(progress * 100);
        this.processedRows = processedRows;
        this.totalRows = totalRows;
        this.totalBytes = totalBytes;
        this.fetchedBytes = fetchedBytes;
    }

    public String getCompleted() {
        return completed;
    }

    public Long getProcessedRows() {
        return processedRows;
    }

    public Long getTotalRows() {
        return totalRows;
    }

    public Long getTotalBytes() {
        return totalBytes;
    }

    public Long getFetchedBytes() {
        return fetchedBytes;
    }

    @Override
    public String toString() {
        return "{" +
                "completed='" + completed + '\'' +
                (processedRows != null ? ", processedRows=" + processedRows : "") +
                (totalRows != null ? ", totalRows=" + totalRows : "") +
                (fetchedBytes != null ? ", fetchedBytes=" + fetchedBytes : "") +
                '}';
    }
}
