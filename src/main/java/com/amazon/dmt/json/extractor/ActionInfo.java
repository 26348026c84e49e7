package com.amazon.dmt.json.extractor;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Holds the state, progress, elapsed time and messages of a leaf action
 * (like action MAIN, SCHEMA or LOB).
 */
public class ActionInfo implements Serializable {
    private static final long serialVersionUID = 3600887116368068186L;
    /**
     * state field in this class holds state of a leaf action (i.e. SCHEMA, MAIN or LOB)
     * regardless of whether full action is extracting LOBs or not.
     */
    private String state;
    /**
     * progress field is like state, it represents progress of a leaf action,
     * regardless of whether full action is extracting LOBs or not.
     */
    private ActionProgress progress;
    /**
     * elapsed time of the leaf action in milliseconds
     */
    private Long elapsedTimeInMillis;
    /**
     * messages of the leaf action
     */
    private String[] messages;

    public ActionInfo() {
    }

    /**
     * All values are stored as given. The messages array is not copied, so later changes by the
     * caller show through.
     */
    public ActionInfo(String state, ActionProgress progress, Long elapsedTimeInMillis, String[] messages) {
        this.state = state;
        this.progress = progress;
        this.elapsedTimeInMillis = elapsedTimeInMillis;
        this.messages = messages;
    }


    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public ActionProgress getProgress() {
        return progress;
    }

    public void setProgress(ActionProgress progress) {
        this.progress = progress;
    }

    public Long getElapsedTimeInMillis() {
        return elapsedTimeInMillis;
    }

    public void setElapsedTimeInMillis(Long elapsedTimeInMillis) {
        this.elapsedTimeInMillis = elapsedTimeInMillis;
    }

    public String[] getMessages() {
        return messages;
    }

    public void setMessages(String[] messages) {
        this.messages = messages;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ActionInfo)) {
            return false;
        }

        ActionInfo that = (ActionInfo) o;

        // state and progress must be non-null here and in hashCode. Elapsed time may be null on
        // either side. Messages compare by content, so two separate arrays with equal elements
        // match.
        if (!getState().equals(that.getState())) {
            return false;
        }
        if (!getProgress().equals(that.getProgress())) {
            return false;
        }
        if (getElapsedTimeInMillis() != null ? !getElapsedTimeInMillis().equals(that.getElapsedTimeInMillis())
                : that.getElapsedTimeInMillis() != null) {
            return false;
        }
        return Arrays.equals(getMessages(), that.getMessages());
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. Arrays.hashCode hashes the messages by content, which
        // matches Arrays.equals.
        int result = getState().hashCode();
        result = 31 * result + getProgress().hashCode();
        result = 31 * result + (getElapsedTimeInMillis() != null ? getElapsedTimeInMillis().hashCode() : 0);
        result = 31 * result + Arrays.hashCode(getMessages());
        return result;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each message, and prints "null" for a null array.
        return "ActionInfo{" +
                "state='" + state + '\'' +
                ", progress=" + progress +
                ", elapsedTimeInMillis=" + elapsedTimeInMillis +
                ", messages=" + Arrays.toString(messages) +
                '}';
    }
}
