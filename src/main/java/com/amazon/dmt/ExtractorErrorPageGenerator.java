package com.amazon.dmt;

import org.glassfish.grizzly.http.server.ErrorPageGenerator;
import org.glassfish.grizzly.http.server.Request;

class ExtractorErrorPageGenerator implements ErrorPageGenerator {

    @Override
    public String generate(final Request request, final int status, final String reasonPhrase,
            final String description, final Throwable exception) {

        // The cause's message is sent as the page body. Grizzly passes no exception from
        // Response.sendError, and then the description is sent.
        return exception != null && exception.getCause() != null ? exception.getCause().getMessage() : description;
    }
}
