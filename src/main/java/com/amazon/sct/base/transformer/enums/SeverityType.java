package com.amazon.sct.base.transformer.enums;

public enum SeverityType {
    /**
     * Numbers rise as severity falls, from CRITICAL at 0 to INFO at 4.
     */
    CRITICAL(0),
    HIGH(1),
    MEDIUM(2),
    LOW(3),
    INFO(4);

    private final int value;

    SeverityType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
