/*
 * Logs HTTP traffic for one Jersey request by reacting to its lifecycle events: the request when
 * its resource method starts, the response when the request finishes or an exception has been
 * mapped to a response. In trace mode the full method, headers, status and body are written.
 * Otherwise only one-line summaries are logged, and just for requests passing a path and method
 * filter, tagged with the request's "id" header.
 */
package com.amazon.dmt;

import com.amazon.dmt.logs.Log;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;

import org.glassfish.jersey.message.MessageUtils;
import org.glassfish.jersey.message.internal.ReaderWriter;
import org.glassfish.jersey.server.monitoring.RequestEvent;
import org.glassfish.jersey.server.monitoring.RequestEventListener;

class DmtRequestEventListener implements RequestEventListener {
    
    /**
     * Static, so one value is shared by every listener and picks full dumps over short summaries
     * in both print methods.
     */
    private static boolean trace = false;
    
    private final int requestNumber;
    private final long startTime;

    DmtRequestEventListener(int requestNumber) {
        this.requestNumber = requestNumber;
        this.startTime = System.currentTimeMillis();
    }

    static boolean isTrace() {
        return trace;
    }

    /**
     * @deprecated  has no effect.
     * @param trace ignored
     */
    @Deprecated
    static void setTrace(boolean trace) {
    }

    /**
     * Event types other than the three below pass through the switch without logging.
     */
    @Override
    public void onEvent(RequestEvent event) {
        switch (event.getType()) {
            case RESOURCE_METHOD_START:
                try {
                    printRequestIfNeed(event.getContainerRequest());
                } catch (IOException e) {
                    Log.writeInfo("%s", "Error request logging: " + e);
                }
                break;
            case FINISHED:
                printResponseIfNeed(event.getContainerRequest(), event.getContainerResponse());
                break;
            // Printing here as well means responses produced by an exception mapper are logged
            // too.
            case EXCEPTION_MAPPING_FINISHED:
                printResponseIfNeed(event.getContainerRequest(), event.getContainerResponse());
                break;
        }
    }

    public void printRequestIfNeed(ContainerRequestContext requestContext) throws IOException {
        final String path = requestContext.getUriInfo().getPath();
        if (trace) {
            StringBuilder sb = new StringBuilder();
            sb.append("\n\nHTTP REQUEST: ")
              .append("\n   Path        : ").append(path)
              .append("\n   Method      : ").append(requestContext.getMethod())
              .append("\n   Header      : ").append(requestContext.getHeaders())
              .append("\n   Entity      : ").append(getEntityBody(requestContext));
            Log.writeInfo("%s", sb.toString());
        } else {
            // Without trace, the method and path are logged only when isMandatory accepts them;
            // the "id" header lookup yields the list of that header's values, or null when it is
            // absent.
            if (isMandatory(path, requestContext.getMethod())) {
                Log.writeInfo("Request %s: %s %s", requestContext.getHeaders().get("id"), 
                        requestContext.getMethod(), 
                        path);
            }
        }
    }

    /**
     * A null or empty path is never logged; any other path is logged unless the filter below
     * rejects it.
     */
    private boolean isMandatory(String path, String method) {
        return path != null && !"".equals(path) && !isContainFilteredCommands(path, method);
    }

    /**
     * Examples: a GET to "tasks/5" is filtered; a GET to "tasks/5/actions/start" is logged; a POST
     * to "tasks" is logged; any method on a path ending "ping", "status" or "snowballs" is
     * filtered, and since this is a suffix test, "mapping" counts as ending in "ping".
     */
    private boolean isContainFilteredCommands(String path, String method) {
        boolean pings = (path.endsWith("ping") || path.endsWith("status") || path.endsWith("snowballs"));
        return (pings || (!path.contains("/actions/") && "GET".equals(method)));
    }

    /**
     * In trace mode any Throwable while building the dump is logged, and the text gathered up to
     * that point is still written.
     */
    public void printResponseIfNeed(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        final String path = requestContext.getUriInfo().getPath();
        if (trace) {
            StringBuilder sb = new StringBuilder();
            try {
                sb.append("\nHTTP RESPONSE : ")
                  .append("\n   Header        : ").append(responseContext.getHeaders())
                  .append("\n   Status        : ").append(responseContext.getStatus())
                  .append("\n   Entity        : ").append(getEntityAsString(responseContext));
            } catch (Throwable t) {
                Log.writeInfo("%s", "PrintResponse error: " + t);
            }
            Log.writeInfo("%s", sb.toString());
        } else {
            if (isMandatory(path, requestContext.getMethod())) {
                Log.writeInfo("Response %s: %s", requestContext.getHeaders().get("id"), responseContext.getStatus());
            }
        }
    }

    /**
     * Uses a mapper from DmtObjMapperProvider, so logged JSON follows the same rules as real
     * responses (nulls omitted, indented); no entity or a serialization error yields an empty
     * string.
     */
    private String getEntityAsString(ContainerResponseContext responseContext) {
        if (responseContext.hasEntity()) {
            try {
                final ObjectMapper mapperContext = new DmtObjMapperProvider().getContext(responseContext.getEntityClass());
                return mapperContext.writeValueAsString(responseContext.getEntity());
            } catch (JsonProcessingException e) {
                Log.writeInfo("%s",  e);
            }
        }
        return "";
    }
    
    /**
     * Reading the entity stream consumes it, so a new stream over the same bytes is put back
     * afterwards; without that the resource method would see an empty body. The bytes are decoded
     * with the charset from the request's media type, and an empty body logs as just a newline.
     */
    private String getEntityBody(ContainerRequestContext requestContext) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        InputStream in = requestContext.getEntityStream();
        StringBuilder sb = new StringBuilder();
        try {
            ReaderWriter.writeTo(in, byteArrayOutputStream);
            final byte[] requestEntity = byteArrayOutputStream.toByteArray();
            if (requestEntity.length == 0) {
                sb.append("\n");
            } else {
                sb.append(new String(requestEntity, MessageUtils.getCharset(requestContext.getMediaType()))).append("\n");
            }
            requestContext.setEntityStream(new ByteArrayInputStream(requestEntity));

        } catch (IOException ex) {
            Log.writeInfo("%s", "Error on entity logging: " + ex);
        }
        return sb.toString();
    }

}
