package com.miretra.assemblies.seaview;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.cli.NLanguagePack;
import com.miretra.seaview.DemoRepository;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Models whose flavor is not installed: the console builds their graph, the matrix page shows them. */
class FlavorlessModelsTest {

  @TempDir
  File dir;

  @Test
  void consoleBuildsTheGraphOfTheLatestSnapshot() throws Exception {
    File root = new File(dir, "repo");
    DemoRepository.create(new NLanguagePack(), root);
    GatewayConsole console = new GatewayConsole();
    console.openRepository(root.toURI().toURL());
    console.selectProject("alpha");
    assertEquals(4, console.createGraphBenchmark().getNodes().length);
    GatewayConsole.main(new String[] {root.toURI().toString(), "beta"});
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
    alpha.put("project", new String[] {"alpha"});
    ServletCalls.Answer answer = new ServletCalls.Answer();
    servlet.doGet(ServletCalls.request("/matrix.html", alpha), ServletCalls.response(answer));
    assertEquals(200, answer.status);
    assertTrue(answer.text().contains("1. C0</th><td></td><td>1</td>"), answer.text());
  }
}
