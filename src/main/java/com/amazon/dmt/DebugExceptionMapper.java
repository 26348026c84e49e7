package com.amazon.dmt;

import com.amazon.dmt.exception.AuthenticationException;
import com.amazon.dmt.logs.Log;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Used for debugging purposes only because it produces sensitive 
 * information in HTTP responses.
 */
@Provider
public class DebugExceptionMapper implements ExceptionMapper<Exception> {

	/**
	 * Meant for debugging only: it sends exception messages back to the client.
	 */
	@Override
	public Response toResponse(Exception exception) {
	    if (exception instanceof AuthenticationException) {
		    //WWW-Authenticate is challenges header that 
		    //specifies the authentication scheme that is
		    //required when exposed resource with HTTP code 401.
		    if (exception.getMessage() != null) {
		        // The exception message is used both as the realm in the challenge header and as
		        // the plain-text body.
		        return Response.status(Response.Status.UNAUTHORIZED)
		          .header("WWW-Authenticate", "Basic realm=\"" + exception.getMessage() + "\"")
		          .type("text/plain")
		          .entity(exception.getMessage()).build();
	        } else {
		        // With no message there is no realm to name, so the challenge header is left out.
		        return Response.status(Response.Status.UNAUTHORIZED)
			          .type("text/plain")
			          .entity(exception.getMessage()).build();
	        }
		} else if (exception instanceof WebApplicationException) {
		    return ((WebApplicationException) exception).getResponse();
		} else {
		    //Any other exception is logged and its message is returned with HTTP 500.
		    Log.writeError(exception);
		    return Response.serverError().entity(exception.getMessage()).build();
		}
	}
}
