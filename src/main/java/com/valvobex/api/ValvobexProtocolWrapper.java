/*
 * Builds GET requests for the SDK's server from the static appId and serverUrl, and starts one
 * fetcher thread per request, so every call returns at once. Both requests percent-encode appId
 * and the caller's value with Uri.encode, while the log type goes in as the enum constant's name.
 * ValvobexController.init must set serverUrl first, or string concatenation makes the URL begin
 * with the text null.
 */
package com.valvobex.api;

import android.net.Uri;

import com.valvobex.general.ValvobexPreferences;
import com.valvobex.utils.ValvobexJsonFetcher;
import com.valvobex.utils.ValvobexJsonResponseHandler;

/**
 * Requests to the Valvobex server at ValvobexPreferences.serverUrl; the answers go to the handler
 * (null: no answer wanted).
 */
public class ValvobexProtocolWrapper {

	public enum ValvobexLogType {
		VALVOBEX_LOG_TYPE_IMPRESS, VALVOBEX_LOG_TYPE_IMPRESS_VISIBLE, VALVOBEX_LOG_TYPE_CLICK
	}

	private ValvobexJsonResponseHandler handler;

	public ValvobexProtocolWrapper(ValvobexJsonResponseHandler handler) {
		this.handler = handler;
	}

	public void sendLogEvent(ValvobexLogType type, String line) {
		// For example, appId app7, type IMPRESS and line VENDOR3_17|2|4 give
		// /log?appId=app7&type=VALVOBEX_LOG_TYPE_IMPRESS&line=VENDOR3_17%7C2%7C4, because
		// Uri.encode escapes the pipes.
		send("/log?appId=" + Uri.encode(ValvobexPreferences.appId) + "&type=" + type.name() + "&line=" + Uri.encode(line));
	}

	public void setDeviceToken(String token) {
		send("/device?appId=" + Uri.encode(ValvobexPreferences.appId) + "&token=" + Uri.encode(token));
	}

	private void send(String request) {
		new ValvobexJsonFetcher(ValvobexPreferences.serverUrl + request, handler).start();
	}

}
