/*
 * Creates a FlavorInstallPanel on the Swing thread and types site URLs into its combo's editor,
 * firing the action as Enter would. A local server answers /slow with 404 after one second, and
 * answers /site with the flavor list while counting hits. This lets the test check that entering
 * /site straight after /slow loads the list once. It also checks that the late failure of the
 * abandoned site leaves the table showing the javasrc row.
 */
package com.miretra.assemblies.seaview.any;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The install page's flavor site: a site typed into the combo and entered is loaded once. */
class FlavorInstallPanelTest {

  private static void enter(FlavorInstallPanel panel, String url) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      JTextField editor = (JTextField) NewProjectWizardTest.find(panel, JComboBox.class).getEditor().getEditorComponent();
      editor.setText(url);
      editor.postActionEvent();
    });
  }

  @Test
  void enteredSiteLoadsOnceAndAnAbandonedOneStaysQuiet() throws Exception {
    byte[] flavors = Files.readAllBytes(new File("stubs/flavor-site/flavors.xml").toPath());
    AtomicInteger loads = new AtomicInteger();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A thread pool lets /site be answered while the /slow handler is still sleeping.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/slow", ex -> {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
      }
      ex.sendResponseHeaders(404, -1);
      ex.close();
    });
    server.createContext("/site", ex -> {
      loads.incrementAndGet();
      ex.sendResponseHeaders(200, flavors.length);
      ex.getResponseBody().write(flavors);
      ex.close();
    });
    server.start();
    try {
      FlavorInstallPanel[] panel = new FlavorInstallPanel[1];
      SwingUtilities.invokeAndWait(() -> panel[0] = new FlavorInstallPanel(new AnyLanguagePack(), false, null));
      // a click on the table's message row selects no flavor
      SwingUtilities.invokeAndWait(() -> panel[0].flavorTable.setRowSelectionInterval(0, 0));
      // Selecting row 0 before any site has loaded must select no flavor.
      assertNull(panel[0].flavorTable.getSelectedFlavor());
      String at = "http://127.0.0.1:" + server.getAddress().getPort();
      // the user leaves a slow site that will fail for one that answers
      enter(panel[0], at + "/slow");
      enter(panel[0], at + "/site");
      // Two seconds covers the one-second slow answer; the empty invokeAndWait then drains the
      // Swing events queued before it.
      Thread.sleep(2000);
      SwingUtilities.invokeAndWait(() -> {});
      assertEquals(1, loads.get());
      Object row = panel[0].flavorTable.getRowObject(0);
      assertTrue(row instanceof FlavorRepository.AvailableFlavor, String.valueOf(row));
      assertEquals("javasrc", ((FlavorRepository.AvailableFlavor) row).name);
    } finally {
      server.stop(0);
    }
  }
}
