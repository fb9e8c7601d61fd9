/*
 * Creates a demo repository for the NLanguagePack language pack, whose models have no installed
 * flavor, and reads it two ways. The console's main runs with its output captured and should list
 * both projects and load the alpha graph. S101PagesServlet is initialised from a settings map and
 * then asked for the matrix page of project alpha. Its HTML answer should contain the first row of
 * the matrix.
 */
package com.miretra.assemblies.seaview;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.cli.NLanguagePack;
import com.miretra.seaview.DemoRepository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Models whose flavor is not installed: the console builds their graph, the matrix page shows them. */
class FlavorlessModelsTest {

  /**
   * The console prints platform line endings, so the expected listing is built with the same
   * separator.
   */
  private static final String NL = System.lineSeparator();

  @TempDir
  File dir;

  @Test
  void consoleListsTheProjectsAndLoadsTheLatestSnapshotsGraph() throws Exception {
    File root = new File(dir, "repo");
    DemoRepository.create(new NLanguagePack(), root);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream old = System.out;
    // System.out is swapped for a buffer and restored in finally, so later tests print normally
    // even if main throws.
    System.setOut(new PrintStream(out, true));
    try {
      // The arguments are the repository's file URI and the project to load.
      GatewayConsole.main(new String[] {root.toURI().toString(), "alpha"});
    } finally {
      System.setOut(old);
    }
    String text = out.toString();
    // After "available:", each project stands on its own line, indented four spaces, alpha before
    // beta.
    assertTrue(text.contains("available:" + NL + "    alpha" + NL + "    beta" + NL), text);
    assertTrue(text.contains("Primitive graph successfully loaded (#nodes= 4)"), text);
  }

  @Test
  void matrixPageListsTheItems() throws Exception {
    File root = new File(dir, "repo");
    DemoRepository.create(new NLanguagePack(), root);
    Map settings = new HashMap();
    settings.put("language-pack", NLanguagePack.class.getName());
    settings.put("repository", root.getPath());
    S101PagesServlet servlet = new S101PagesServlet();
    servlet.init(ServletCalls.config(settings));
    Map alpha = new HashMap();
    // Request parameters map to String arrays, the shape servlet parameter maps use.
    alpha.put("project", new String[] {"alpha"});
    ServletCalls.Answer answer = new ServletCalls.Answer();
    servlet.doGet(ServletCalls.request("/matrix.html", alpha), ServletCalls.response(answer));
    assertEquals(200, answer.status);
    assertTrue(answer.text().contains("1. C0</th><td></td><td>1</td>"), answer.text());
  }
}
