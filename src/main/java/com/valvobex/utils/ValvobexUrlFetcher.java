/*
 * Reads a whole response body into memory, either on a new thread through run, which passes the
 * bytes to the handler if there is one, or directly through get, which ValvobexJsonFetcher calls
 * from its own thread. A failure in run is only logged, so the handler hears only of successes.
 */
package com.valvobex.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs a URL on its own thread and hands the body to the handler, when there is one.
 */
public class ValvobexUrlFetcher extends Thread {

	public interface ValvobexUrlResponseHandler {
		public void handleResponse(ValvobexUrlFetcher fetcher, byte[] data);
	}

	private String url;
	private ValvobexUrlResponseHandler handler;

	public ValvobexUrlFetcher(String url, ValvobexUrlResponseHandler handler) {
		this.url = url;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			byte[] data = get(url);
			if (handler != null) {
				handler.handleResponse(this, data);
			}
		} catch (IOException e) {
			ValvobexLogger.e("Could not fetch " + url, e);
		}
	}

	/** An HTTP error status throws too. */
	static byte[] get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// getInputStream throws an IOException for statuses of 400 and above, which is how
			// HTTP errors reach callers.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream, and each chunk of up to 4096 bytes is
			// copied by its actual length n.
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			// In finally, so the connection is released even when reading throws.
			connection.disconnect();
		}
	}

}
