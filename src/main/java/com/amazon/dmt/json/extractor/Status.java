/*
 * Mutable pair of a state string and a message array; the array is stored and returned as the same
 * reference.
 */
package com.amazon.dmt.json.extractor;

import java.util.Arrays;

/**
 * Agent state (lower-case name) with its messages; messages may be null or empty.
 */
public class Status {
    private String state;
    private String[] messages;

    public Status() {
    }

    public Status(String state, String[] messages) {
        this.state = state;
        this.messages = messages;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String[] getMessages() {
        return messages;
    }

    public void setMessages(String[] messages) {
        this.messages = messages;
    }

    @Override
    public String toString() {
        // Arrays.toString prints a null array as null and an empty one as [], so both cases stay
        // distinguishable in the output.
        return "Status{" +
                "state='" + state + '\'' +
                ", messages=" + Arrays.toString(messages) +
                '}';
    }
}
