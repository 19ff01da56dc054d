/*
 * Callbacks from ValvobexJsonFetcher. Each one runs on the fetcher's own thread, and a request
 * gets only one of the three.
 */
package com.valvobex.utils;

import org.json.JSONObject;

public interface ValvobexJsonResponseHandler {

	public void handleResponse(ValvobexJsonFetcher fetcher, JSONObject json);

	/** No connection, or an HTTP error status. */
	public void handleNetworkWarning(ValvobexJsonFetcher fetcher);

	/** The body is not a JSON object. */
	public void handleError(ValvobexJsonFetcher fetcher, Throwable e);

}
