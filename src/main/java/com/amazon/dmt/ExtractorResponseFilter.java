/*
 * JAX-RS response filter, registered through @Provider, that copies the request header "id" onto
 * every outgoing response under the header "Request-ID".
 */
package com.amazon.dmt;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

@Provider
class ExtractorResponseFilter implements ContainerResponseFilter {

    static final String REQUEST_ID = "id";
    static final String RESPONSE_REQUEST_ID = "Request-ID";

    @Override
    public void filter(ContainerRequestContext containerRequestContext, ContainerResponseContext containerResponseContext) throws IOException { //ADD REQUEST ID
        // getHeaderString returns null when the request has no "id" header, and that value is
        // added as it is.
        String id = containerRequestContext.getHeaderString(REQUEST_ID);
        containerResponseContext.getHeaders().add(RESPONSE_REQUEST_ID, id);
    }
}
