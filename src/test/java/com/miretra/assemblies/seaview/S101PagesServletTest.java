/*
 * Starts S101PagesServlet on the demo repository and asks it for pages by path info and
 * parameters, each parameter value given as a string array as in a servlet parameter map. The
 * first test covers the output forms of the summary page (HTML, XML, plot, PNG chart, RSS and
 * feed) and the project and snapshot parameters. The second checks that violation and diff pages
 * compare a snapshot with its baseline, which by default is alpha-1 for alpha's latest snapshot
 * alpha-2.
 */
package com.miretra.assemblies.seaview;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.cli.NLanguagePack;
import com.miretra.seaview.DemoRepository;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The report pages: each form of a page, made from the repository through the XSL pages. */
class S101PagesServletTest {

  @TempDir
  File dir;

  private ServletCalls.Answer get(S101PagesServlet servlet, String path, Map parameters) throws Exception {
    ServletCalls.Answer answer = new ServletCalls.Answer();
    servlet.doGet(ServletCalls.request(path, parameters), ServletCalls.response(answer));
    return answer;
  }

  /**
   * Each test builds its own demo repository in its own temporary folder, so the two tests share
   * no state.
   */
  private S101PagesServlet demo() throws Exception {
    File root = new File(dir, "repo");
    DemoRepository.create(new NLanguagePack(), root);
    Map settings = new HashMap();
    settings.put("language-pack", NLanguagePack.class.getName());
    settings.put("repository", root.getPath());
    S101PagesServlet servlet = new S101PagesServlet();
    servlet.init(ServletCalls.config(settings));
    return servlet;
  }

  @Test
  void makesThePagesInEachForm() throws Exception {
    S101PagesServlet servlet = demo();

    ServletCalls.Answer summary = get(servlet, "/summary.html", null);
    assertEquals("text/html", summary.contentType);
    assertTrue(summary.text().contains("beta-1"), summary.text());
    assertTrue(get(servlet, "/summary.xml", null).text().contains("<project name=\"alpha\""));
    assertTrue(get(servlet, "/summary.plot", null).text().contains("<series name=\"beta\">"));
    ServletCalls.Answer chart = get(servlet, "/summary.chart", null);
    assertEquals("image/png", chart.contentType);
    // 0x89 is the first byte of the PNG signature.
    assertEquals((byte)0x89, chart.body.toByteArray()[1 - 1]);
    assertTrue(get(servlet, "/summary.rss", null).text().contains("<title>alpha alpha-2</title>"));
    assertTrue(get(servlet, "/summary.feed", null).text().contains("urn:snapshot:beta:"));

    Map alpha = new HashMap();
    alpha.put("project", new String[] {"alpha"});
    String arch = get(servlet, "/arch.html", alpha).text();
    assertTrue(arch.contains("Diagram layers") && arch.contains("p.C1"), arch);
    Map old = new HashMap();
    old.put("snapshot", new String[] {"alpha-1"});
    String violations = get(servlet, "/archviolations.html", old).text();
    assertTrue(violations.contains("<h1>layers</h1>") && violations.contains("<td>p.C0</td><td>p.C1</td><td>1</td>"), violations);
    String sdiffs = get(servlet, "/sdiffs.html", null).text();
    assertTrue(sdiffs.contains("XS increased") && sdiffs.contains("(offenders file found)"), sdiffs);
    // the models name no installed flavor
    ServletCalls.Answer stats = get(servlet, "/stats.html", null);
    // The stats page must render rather than fail with 500, and still count 4 items.
    assertTrue(stats.status != 500 && stats.text().contains("Items: 4"), stats.text());
    Map beta = new HashMap();
    beta.put("project", new String[] {"beta"});
    assertTrue(get(servlet, "/arch.html", beta).text().contains("No violations."));

    // An unknown suffix gets 404, but an unknown project still gets a 200 page with no diagram
    // section.
    assertEquals(404, get(servlet, "/summary.unknown", null).status);
    Map missing = new HashMap();
    missing.put("project", new String[] {"gamma"});
    ServletCalls.Answer none = get(servlet, "/arch.html", missing);
    assertEquals(200, none.status);
    assertFalse(none.text().contains("Diagram layers"));
  }

  @Test
  void pagesShowTheirDataAgainstTheBaseline() throws Exception {
    S101PagesServlet servlet = demo();
    assertEquals(404, get(servlet, "/nosuch.html", null).status);
    // alpha-2 violates C0 to C1 as alpha-1 did, and C1 to C2 anew; its offender C0 is fatter
    assertTrue(get(servlet, "/archt.html", null).text().contains("<td>p.C1</td><td>p.C2</td>"));
    String worse = get(servlet, "/archw.html", null).text();
    // The worse page lists only violations that are new since the baseline, so C0 to C1, which
    // alpha-1 also had, must be absent.
    assertTrue(worse.contains("<td>p.C1</td><td>p.C2</td>") && !worse.contains("<td>p.C0</td><td>p.C1</td>"), worse);
    // By default the baseline page finds nothing that the baseline had and the snapshot lost;
    // swapping the two snapshots turns C1 to C2 into a resolved row.
    assertFalse(get(servlet, "/archb.html", null).text().contains("<td>p.C"));
    Map back = new HashMap();
    back.put("snapshot", new String[] {"alpha-1"});
    back.put("baseline", new String[] {"alpha-2"});
    assertTrue(get(servlet, "/archb.html", back).text().contains("<td>p.C1</td><td>p.C2</td><td>resolved</td>"));
    // The diff row is expected to carry both values, 22.0 and 21.0, of the offender that grew.
    assertTrue(get(servlet, "/fdiffs.html", null).text().contains("<td>22.0</td><td>21.0</td>"));
    assertTrue(get(servlet, "/kaloiw.html", null).text().contains("<td>p.C0</td>"));
  }
}
