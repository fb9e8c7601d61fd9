/*
 * Starts an HTTP server on a free loopback port with two routes and checks UpdateCheck against
 * them. The /latest route returns a version line followed by release notes. UpdateCheck compares
 * that version with the running one and builds the matching message. Building it on the empty
 * route, or on a path with no route, must throw, so the release is fetched when the object is
 * constructed.
 */
package com.miretra.seaview.browser;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.widgets.app.Version;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

/** The update check against a stand-in release server. */
class UpdateCheckTest {

  @Test
  void comparesTheLatestReleaseWithTheRunningVersion() throws Exception {
    // Port 0 lets the system choose a free port, and the real port is read back from getAddress
    // when the base URL is built.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/latest", ex -> {
      byte[] b = "1.1.0\nFaster loading.\n".getBytes("UTF-8");
      ex.sendResponseHeaders(200, b.length);
      ex.getResponseBody().write(b);
      ex.close();
    });
    server.createContext("/empty", ex -> {
      // A length of -1 sends the headers with no response body at all.
      ex.sendResponseHeaders(200, -1);
      ex.close();
    });
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      UpdateCheck check = new UpdateCheck(base + "/latest");
      assertTrue(check.isNewerThan(new Version(1, 0, 0)));
      assertTrue(check.getMessage(new Version(1, 0, 0)).contains("1.1.0 is available"));
      assertTrue(check.getMessage(new Version(1, 0, 0)).contains("Faster loading."));
      assertEquals("You have the latest version (1.1.0).", check.getMessage(new Version(1, 1, 0)));
      assertThrows(Exception.class, () -> new UpdateCheck(base + "/empty"));
      assertThrows(Exception.class, () -> new UpdateCheck(base + "/missing"));
    } finally {
      // Stopping with no delay in finally frees the port even when an assertion fails.
      server.stop(0);
    }
  }
}
