/*
 * Points the application at src/main/resources and checks that the help windowlet hands out HTTP
 * URIs for topics whose pages carry the expected text.
 */
package com.miretra.seaview.browser;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.widgets.app.ApplicationContext;

import java.io.File;
import java.io.InputStream;
import java.net.URI;

import org.junit.jupiter.api.Test;

/** The Help menu's pages: the shipped help folder's topics, served over HTTP by the help server. */
class HelpWindowletTest {

  @Test
  void servesTheShippedTopics() throws Exception {
    ApplicationContext app = new ApplicationContext();
    app.setAppDir(new File("src/main/resources"), false);
    HelpWindowlet help = new HelpWindowlet(app);

    URI start = help.getTopicUri("Default");
    assertEquals("http", start.getScheme());
    assertTrue(read(start).contains("<h2>Help</h2>"));
    assertTrue(read(help.getTopicUri("memory-management")).contains("Memory management"));
  }

  /**
   * Reads the whole page as UTF-8; the finally closes the stream whether or not reading fails.
   */
  private static String read(URI uri) throws Exception {
    InputStream in = uri.toURL().openStream();
    try {
      return new String(in.readAllBytes(), "UTF-8");
    } finally {
      in.close();
    }
  }
}
