package com.amazon.dmt;

import org.glassfish.grizzly.http.server.ErrorPageGenerator;
import org.glassfish.grizzly.http.server.Request;

class ExtractorErrorPageGenerator implements ErrorPageGenerator {

    @Override
    public String generate(final Request request, final int status, final String reasonPhrase,
            final String description, final Throwable exception) {

        // Only the cause's message is sent as the page body, so this expects an exception that has
        // a cause.
        return exception.getCause().getMessage();
    }
}
