package com.amazon.dmt.json.extractor;

import com.amazon.dmt.extractor.ExtractingProgress;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;

/**
 * Fixes the JSON field order. The field action is written as "mode".
 */
@JsonPropertyOrder({"mode", "state", "progress", "elapsedTimeInMillis", "messages", "extractingLOBs", "lobState",
        "lobProgress", "lobElapsedTimeInMillis", "lobMessages", "main", "lob"})
public class Action implements Serializable {
    private static final long serialVersionUID = -8473072800269245014L;
    /**
     * state field in this class holds state of a full action (i.e. SCHEMA, MAIN or LOB)
     */
    private String state;
    /**
     * progress field is like state, it represents progress of a full action.
     */
    private ActionProgress progress;
    @JsonProperty("mode")
    private String action;
    // A value of -1 means unknown. It becomes null in main.
    private long elapsedTimeInMillis;
    private String[] messages;
    /**
     * whether LOBs are being extracted.
     */
    @JsonProperty("extractingLOBs")
    private Boolean extractingLOBs;
    /**
     * lobState, lobProgress, lobElapsedTimeInMillis and lobMessages fields representing data of the LOB extraction.
     */
    @JsonProperty("lobState")
    private String lobState;
    @JsonProperty("lobProgress")
    private ActionProgress lobProgress;
    @JsonProperty("lobElapsedTimeInMillis")
    private Long lobElapsedTimeInMillis;
    @JsonProperty("lobMessages")
    private String[] lobMessages;
    /**
     * main holds leaf (i.e. action MAIN or action SCHEMA) data of the top level action.
     */
    private ActionInfo main;
    /**
     * holds lob data (Meaning leaf data of action LOB extraction)
     */
    private ActionInfo lob;

    public Action() {
    }

    /**
     * Constructor building the main and lob info from the given progress data.
     *
     * @param action   the string denoting progress action
     * @param state    the overall reported state
     * @param progress the progress
     * @param messages the recorded messages
     * @param genLobs  flag on whether LOBs are being extracted
     */
    public Action(String action, String state, ExtractingProgress progress, String[] messages, Boolean genLobs,
            String lobState, ExtractingProgress lobProgress, String[] lobMessages) {
        // action and progress must be non-null. Switching on a null action throws
        // NullPointerException, and progress is read right away.
        this.action = action;
        this.state = state;
        this.elapsedTimeInMillis = progress.getElapsedTimeInMillis();
        // Only EXTRACT, UPLOAD and TRANSFER keep LOB data, and their branches match. Any other
        // action leaves extractingLOBs and every lob field null.
        switch (action) {
            case "EXTRACT":
                this.progress = new ActionProgress(progress);
                // A null genLobs leaves extractingLOBs null, so toString omits it and equals
                // treats it as absent.
                if (genLobs != null) {
                    this.extractingLOBs = genLobs;
                }
                // if lobProgress is null then lob was not being extracted.
                if (lobProgress != null) {
                    this.lobState = lobState;
                    this.lobProgress = new ActionProgress(lobProgress);
                    // Stored boxed. A value of -1 becomes null in lob below.
                    this.lobElapsedTimeInMillis = lobProgress.getElapsedTimeInMillis();
                    this.lobMessages = lobMessages;
                }
                break;
            case "UPLOAD":
            case "TRANSFER":
                this.progress = new ActionProgress(progress);
                if (genLobs != null) {
                    this.extractingLOBs = genLobs;
                }
                // if lobProgress is null then lob was not being uploaded.
                if (lobProgress != null) {
                    this.lobState = lobState;
                    this.lobProgress = new ActionProgress(lobProgress);
                    this.lobElapsedTimeInMillis = lobProgress.getElapsedTimeInMillis();
                    this.lobMessages = lobMessages;
                }
                break;
            default:
                this.progress = new ActionProgress(progress);
                // action is not going to have lobs extraction data
                break;
        }
        // This must come before main is built below, because main reads this.messages. The array
        // is kept as given, not copied.
        this.messages = messages;

        // an elapsed time of -1 is stored as null
        this.main = new ActionInfo(this.state, this.progress,
                this.elapsedTimeInMillis == -1 ? null : this.elapsedTimeInMillis,
                this.messages);
        if (this.lobProgress != null) {
            this.lob = new ActionInfo(this.lobState, this.lobProgress,
                    this.lobElapsedTimeInMillis == -1 ? null : this.lobElapsedTimeInMillis,
                    this.lobMessages);
        }
    }

    /**
     * Constructor
     *
     * @param action         the name of the action
     * @param main           main progress info
     * @param extractingLOBs flag on whether to extract lobs or not
     * @param lob            lob progress info
     */
    public Action(String action, ActionInfo main, Boolean extractingLOBs, ActionInfo lob) {
        // This constructor leaves state, progress, messages and the lob fields null, and
        // elapsedTimeInMillis at 0. Only main and lob carry data.
        this.action = action;
        this.main = main;
        this.extractingLOBs = extractingLOBs;
        this.lob = lob;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getElapsedTimeInMillis() {
        return elapsedTimeInMillis;
    }

    public void setElapsedTimeInMillis(long elapsedTimeInMillis) {
        this.elapsedTimeInMillis = elapsedTimeInMillis;
    }

    public ActionProgress getProgress() {
        return progress;
    }

    public void setProgress(ActionProgress progress) {
        this.progress = progress;
    }

    public String[] getMessages() {
        return messages;
    }

    public void setMessages(String[] messages) {
        this.messages = messages;
    }

    public Boolean getExtractingLOBs() {
        return extractingLOBs;
    }

    public String getLobState() {
        return lobState;
    }

    public ActionProgress getLobProgress() {
        return lobProgress;
    }

    public Long getLobElapsedTimeInMillis() {
        return lobElapsedTimeInMillis;
    }

    public String[] getLobMessages() {
        return lobMessages;
    }

    public ActionInfo getMain() {
        return main;
    }

    public void setMain(ActionInfo main) {
        this.main = main;
    }

    public ActionInfo getLob() {
        return lob;
    }

    public void setLob(ActionInfo lob) {
        this.lob = lob;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Action)) {
            return false;
        }

        Action action1 = (Action) o;

        // Equality uses only action, extractingLOBs, main and lob. The top-level state, progress,
        // messages and lob fields are ignored. action and main must be non-null.
        if (!getAction().equals(action1.getAction())) {
            return false;
        }
        if (getExtractingLOBs() != null ? !getExtractingLOBs().equals(action1.getExtractingLOBs())
                : action1.getExtractingLOBs() != null) {
            return false;
        }
        if (!getMain().equals(action1.getMain())) {
            return false;
        }
        return getLob() != null ? getLob().equals(action1.getLob()) : action1.getLob() == null;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal objects hash alike. action and main must
        // be non-null.
        int result = getAction().hashCode();
        result = 31 * result + (getExtractingLOBs() != null ? getExtractingLOBs().hashCode() : 0);
        result = 31 * result + getMain().hashCode();
        result = 31 * result + (getLob() != null ? getLob().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // extractingLOBs and lob appear only when non-null.
        return "Action{" +
                "action='" + action + '\'' +
                ", main=" + main +
                (extractingLOBs != null ? ", extractingLOBs=" + extractingLOBs : "") +
                (lob != null ? ", lob=" + lob : "") +
                '}';
    }
}
