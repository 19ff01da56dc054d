/*
 * Stand-in for the servers that the SDK calls: the Valvobex server (/log, /device), AppLovin's ad
 * service (/ad: the next of APPS in turn), the 42matters lookup and the icon it names. On
 * 127.0.0.1:443 with TLS from stub.p12. Run alone: java stubs/server/ValvobexStubServer.java
 */
package com.valvobex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ValvobexStubServer {

	/** Package, title, description; the lookup holds no app without a title. */
	public static final String[][] APPS = { { "com.example.chess", "Chess", "Plays chess." },
			{ "com.example.notes", "Notes", "Keeps notes." }, { "com.example.removed", null, null } };
	public static final String ICON_URL = "https://localhost/icon.png";

	/** Every request URI, decoded. */
	public static LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<String>();

	private static HttpsServer server;
	private static int nextApp;

	public static void start() throws Exception {
		char[] password = "valvobex".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("stubs/server/stub.p12"), password);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		nextApp = 0;
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ValvobexStubServer::handle);
		server.start();
	}

	public static void stop() {
		server.stop(1);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		requests.add(URLDecoder.decode(exchange.getRequestURI().toString(), "UTF-8"));
		String path = exchange.getRequestURI().getPath();
		String query = String.valueOf(exchange.getRequestURI().getQuery());
		String body = path.equals("/log") || path.equals("/device") ? "{}" : null;
		if (path.equals("/ad")) {
			String[] app = APPS[nextApp++ % APPS.length];
			body = String.format("{\"redirect_url\": \"https://localhost/click/%s\", \"package_name\": \"%s\"}", app[0], app[0]);
		} else if (path.equals("/api/1/apps/lookup.json")) {
			for (String[] app : APPS) {
				// This matches only on the p parameter and checks nothing else in the query,
				// whereas the 42matters lookup also requires a valid access_token.
				if (app[1] != null && query.contains("&p=" + app[0])) {
					body = String.format("{\"title\": \"%s\", \"icon\": \"%s\", \"description\": \"%s\"}", app[1], ICON_URL, app[2]);
				}
			}
		}
		byte[] bytes = body != null ? body.getBytes("UTF-8") : path.equals("/icon.png")
				? Files.readAllBytes(Paths.get("res/drawable/valvobex_default_push_notification_icon.png")) : new byte[0];
		exchange.sendResponseHeaders(bytes.length == 0 ? 404 : 200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public static void main(String[] args) throws Exception {
		start();
	}

}
