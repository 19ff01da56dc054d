/*
 * Runs on its own thread. It fetches the bytes with ValvobexUrlFetcher.get, decodes them as UTF-8
 * and parses them into a JSONObject, then reports one of three outcomes to the handler.
 */
package com.valvobex.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * GETs a URL on its own thread and hands the body, as a JSON object, to the handler, when there is
 * one.
 */
public class ValvobexJsonFetcher extends Thread {

	private String url;
	private ValvobexJsonResponseHandler handler;

	public ValvobexJsonFetcher(String url, ValvobexJsonResponseHandler handler) {
		this.url = url;
		this.handler = handler;
	}

	@Override
	public void run() {
		String body;
		try {
			body = new String(ValvobexUrlFetcher.get(url), "UTF-8");
		} catch (IOException e) {
			ValvobexLogger.e("Could not fetch " + url, e);
			if (handler != null) {
				handler.handleNetworkWarning(this);
			}
			return;
		}
		// Without a handler the body is fetched but never parsed.
		if (handler == null) {
			return;
		}
		JSONObject json;
		try {
			json = new JSONObject(body);
		} catch (JSONException e) {
			handler.handleError(this, e);
			return;
		}
		handler.handleResponse(this, json);
	}

}
