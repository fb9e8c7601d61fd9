package com.miretra.seaview.browser.windowlets;

import com.miretra.logging.HeadwayLogger;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * The help server: serves the files below a folder or class-path URL over HTTP on this machine,
 * so that the system's web browser can show the help pages. "/" gives Default.htm. One server is
 * started for each folder and kept until the program ends.
 */
public class Chain implements HttpHandler {

	private static final Map servers = new HashMap();

	private final URL base;
	private URI uri;

	private Chain(URL base) {
		this.base = base;
	}

	/**
	 * @return the server of the folder; its URI is null if it could not be started
	 */
	public static synchronized Chain serve(URL folder) {
		String key = folder.toExternalForm();
		Chain chain = (Chain)servers.get(key);
		if (chain == null) {
			chain = new Chain(key.endsWith("/") ? folder : toFolder(key));
			chain.start();
			servers.put(key, chain);
		}
		return chain;
	}

	private static URL toFolder(String key) {
		try {
			return new URL(key + "/");
		} catch (IOException ex) {
			throw new IllegalArgumentException(key);
		}
	}

	private void start() {
		try {
			InetAddress local = InetAddress.getLoopbackAddress();
			HttpServer server = HttpServer.create(new InetSocketAddress(local, 0), 0);
			server.createContext("/", this);
			server.start();
			uri = new URI("http", null, local.getHostAddress(), server.getAddress().getPort(), "/", null, null);
			HeadwayLogger.info("Help server for " + base + " at " + uri);
		} catch (Exception ex) {
			HeadwayLogger.warning("Cannot start the help server: " + ex.getMessage());
			uri = null;
		}
	}

	/** @return the address of the served folder, or null */
	public URI getUri() {
		return uri;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.endsWith("/"))
			path = path + "Default.htm";
		byte[] body;
		int status = 200;
		String type = "text/html";
		if (path.contains("..")) {
			status = 403;
			body = "Forbidden".getBytes("UTF-8");
		} else {
			try {
				URL url = new URL(base, path.substring(1));
				if (!url.toExternalForm().startsWith(base.toExternalForm()))
					throw new IOException(path);
				URLConnection con = url.openConnection();
				InputStream in = con.getInputStream();
				try {
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					byte[] b = new byte[8192];
					for (int n; (n = in.read(b)) > 0;)
						buf.write(b, 0, n);
					body = buf.toByteArray();
				} finally {
					in.close();
				}
				String guessed = URLConnection.guessContentTypeFromName(path);
				if (guessed != null)
					type = guessed;
				else if (path.endsWith(".htm"))
					type = "text/html";
			} catch (IOException ex) {
				status = 404;
				body = ("Not found: " + path).getBytes("UTF-8");
			}
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
