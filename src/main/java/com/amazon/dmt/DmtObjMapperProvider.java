/*
 * Hands JAX-RS the project's Jackson settings for every type; each lookup builds a new mapper
 * through DmtObjectMapper instead of sharing one instance.
 */
package com.amazon.dmt;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
public class DmtObjMapperProvider implements ContextResolver<ObjectMapper> {

    private static ObjectMapper createDefaultMapper() {
        final ObjectMapper result = DmtObjectMapper.createDefaultMapper();

        return result;
    }

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return createDefaultMapper();
    }
}
