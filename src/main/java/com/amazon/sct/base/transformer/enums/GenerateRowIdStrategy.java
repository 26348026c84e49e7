/*
 * Three row-ID generation choices, each carrying a string value that toString returns in place of
 * the constant name, so getValues lists them as those strings.
 */
package com.amazon.sct.base.transformer.enums;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum GenerateRowIdStrategy {
    DONT_GENERATE("false"),
    GENERATE_AS_IDENTITY("true"),
    GENERATE_AS_CHARACTER_DOMAIN_TYPE("GENERATE_AS_CHARACTER_DOMAIN_TYPE");

    private final String value;
    public String getValue() {
        return value;
    }


    GenerateRowIdStrategy(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Returns the values in declaration order: false, true, then
     * GENERATE_AS_CHARACTER_DOMAIN_TYPE.
     */
    public static List<String> getValues() {
        return Stream.of(GenerateRowIdStrategy.values())
                .map(GenerateRowIdStrategy::toString)
                .collect(Collectors.toList());
    }
}
