/*
 * Runs the same GatewayConsole checks against one demo repository reached two ways: as a local
 * folder URL and through S101DataServlet served over HTTP on localhost. For each, it opens the
 * repository, selects a project and a snapshot and reads the diagrams stream. It also checks that
 * unknown projects, snapshots and paths throw. The server is stopped in finally, so a failed
 * assertion does not leave it running.
 */
package com.miretra.assemblies.seaview;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.cli.NLanguagePack;
import com.miretra.seaview.DemoRepository;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gateway console on a repository, in a folder and through the data servlet on localhost:
 * its projects, snapshots and diagrams.
 */
class GatewayConsoleTest {

  @TempDir
  File dir;

  @Test
  void listsProjectsAndSnapshotsLocallyAndOverHttp() throws Exception {
    File root = new File(dir, "repo");
    DemoRepository.create(new NLanguagePack(), root);
    Map settings = new HashMap();
    settings.put("language-pack", NLanguagePack.class.getName());
    settings.put("repository", root.getPath());
    S101DataServlet servlet = new S101DataServlet();
    servlet.init(ServletCalls.config(settings));
    // The servlet is mounted under /data on a localhost server; the port is read back from its
    // address.
    HttpServer server = ServletCalls.serve(servlet, "/data");
    try {
      String base = "http://localhost:" + server.getAddress().getPort();
      // Index 0 is the repository folder and index 1 is the same data over HTTP, so both must give
      // identical answers.
      URL[] urls = {root.toURI().toURL(), new URL(base + "/data/")};
      for (int i = 0; i < urls.length; i++) {
        GatewayConsole console = new GatewayConsole();
        console.openRepository(urls[i]);
        assertArrayEquals(new String[] {"alpha", "beta"}, console.getProjectNames());
        console.selectProject("alpha");
        // Labels come newest first, and after selectProject the first label, alpha-2, is the
        // selected snapshot.
        assertArrayEquals(new String[] {"alpha-2", "alpha-1"}, console.getSnapshotLabels());
        assertEquals("alpha-2", console.getSnapshot().getLabel());
        console.selectSnapshot("alpha-1");
        // An unknown label throws, and the previous selection alpha-1 stays in place, as the next
        // assertion shows.
        assertThrows(IllegalArgumentException.class, () -> console.selectSnapshot("alpha-9"));
        assertEquals("alpha-1", console.getSnapshot().getLabel());
        InputStream diagrams = console.getDiagramsStream();
        // The whole stream is read as UTF-8 and must contain the grid-set element before it is
        // closed.
        assertTrue(new String(diagrams.readAllBytes(), "UTF-8").contains("<grid-set>"));
        diagrams.close();
        assertThrows(NoSuchElementException.class, () -> console.selectProject("gamma"));
      }
      // A path the server does not serve makes openRepository throw FileNotFoundException.
      assertThrows(FileNotFoundException.class, () -> new GatewayConsole().openRepository(new URL(base + "/nothing/")));
      // main gets only the repository URL, with no project argument.
      GatewayConsole.main(new String[] {base + "/data/"});
    } finally {
      server.stop(0);
    }
  }
}
