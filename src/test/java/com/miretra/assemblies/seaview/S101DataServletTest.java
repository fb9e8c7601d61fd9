/*
 * Initialises S101DataServlet from context attributes that name a language pack class and a
 * repository folder. It then calls doGet directly through ServletCalls and checks the status,
 * content type and body. The latest snapshot location of depot alpha is read back from the
 * RepositoryFactory to build a path to a file that really exists.
 */
package com.miretra.assemblies.seaview;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.cli.NLanguagePack;
import com.miretra.seaview.DemoRepository;
import com.miretra.seaview.RepositoryFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The data servlet serving the files of a repository, and refusing paths outside it. */
class S101DataServletTest {

  @TempDir
  File dir;

  private ServletCalls.Answer get(S101DataServlet servlet, String path) throws Exception {
    ServletCalls.Answer answer = new ServletCalls.Answer();
    servlet.doGet(ServletCalls.request(path, null), ServletCalls.response(answer));
    return answer;
  }

  @Test
  void servesTheRepositoryFiles() throws Exception {
    File root = new File(dir, "repo");
    RepositoryFactory repository = DemoRepository.create(new NLanguagePack(), root);
    Map settings = new HashMap();
    settings.put("language-pack", NLanguagePack.class.getName());
    settings.put("repository", root.getPath());
    S101DataServlet servlet = new S101DataServlet();
    servlet.init(ServletCalls.config(settings));

    // A null path info asks for the listing of projects as XML.
    ServletCalls.Answer list = get(servlet, null);
    assertEquals("text/xml", list.contentType);
    assertTrue(list.text().contains("<project name=\"alpha\">"));

    String summary = "/alpha/" + repository.getDepot("alpha").getLatestSnapshot().getLocation() + "/summary.hsx";
    ServletCalls.Answer raw = get(servlet, summary);
    assertEquals("application/hsx", raw.contentType);
    // The stored summary is compressed, so its raw bytes hold no summary tag; the .unzip suffix
    // asks for the inflated XML.
    assertFalse(raw.text().contains("<summary"));
    ServletCalls.Answer inflated = get(servlet, summary + ".unzip");
    assertEquals("text/xml", inflated.contentType);
    assertTrue(inflated.text().contains("<summary>"));

    assertEquals(404, get(servlet, "/alpha/none.xml").status);
    assertEquals(404, get(servlet, "/alpha").status);
    // This path climbs out of the repository into the temporary folder, and the symbolic link made
    // below leads there from inside; both must be refused with 403.
    assertEquals(403, get(servlet, "/../" + dir.getName() + "/secret.txt").status);
    Files.createSymbolicLink(new File(root, "link").toPath(), dir.toPath());
    new File(dir, "secret.txt").createNewFile();
    assertEquals(403, get(servlet, "/link/secret.txt").status);

    // A folder with no repository, or a language-pack name that is not a language pack, must make
    // init fail.
    settings.put("repository", dir.getPath());
    assertThrows(ServletException.class, () -> new S101DataServlet().init(ServletCalls.config(settings)));
    settings.put("language-pack", "java.lang.String");
    assertThrows(ServletException.class, () -> new S101DataServlet().init(ServletCalls.config(settings)));
  }
}
