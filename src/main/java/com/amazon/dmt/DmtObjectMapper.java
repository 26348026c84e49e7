/*
 * Builds the common Jackson configuration: unknown JSON properties are ignored when reading, null
 * fields are left out when writing, and output is indented.
 */
package com.amazon.dmt;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public final class DmtObjectMapper {

    /**
     * Blocks instantiation, leaving the static factory as the only entry point.
     */
    private DmtObjectMapper() { }

    public static ObjectMapper createDefaultMapper() {
        final ObjectMapper result = new ObjectMapper();
        result
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false) 
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .enable(SerializationFeature.INDENT_OUTPUT);

        return result;
    }
}
