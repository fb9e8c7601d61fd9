/*
 * Exercises AnyLanguagePack's flavor handling against local HTTP servers on free ports, which
 * serve files the test lays out. The welcome wizard stays needed until the options name an
 * existing flavors folder. The install test builds a site holding flavors.xml and a zip of the
 * javasrc flavor files rewritten to version 1.1, downloads that into a home folder, reloads the
 * pack, and checks the update message and the About box. The last test serves the flavor list but
 * not the archive.
 */
package com.miretra.assemblies.seaview.any;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.FolderLicenseSettings;
import com.miretra.util.options.Options;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JEditorPane;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Flavors of the language pack: the welcome wizard's need, install and check from a site, the About part. */
class AnyLanguagePackTest {

  @TempDir
  File dir;

  @Test
  void welcomeWizardOnlyWithoutAFlavorHome() {
    AnyLanguagePack pack = new AnyLanguagePack();
    // A new pack with no restored options still needs setup.
    assertTrue(pack.customSetupRequired());
    Options options = new Options();
    // A flavorsDir that does not exist counts as unset.
    options.getSection("g").put("flavorsDir", new File(dir, "none").getPath());
    pack.restore(options);
    assertTrue(pack.customSetupRequired());
    options.getSection("g").put("flavorsDir", dir.getPath());
    pack.restore(options);
    assertFalse(pack.customSetupRequired());
  }

  @Test
  void installsFromTheSiteChecksItAndShowsTheUnlicensedFlavor() throws Exception {
    File site = new File(dir, "site");
    File home = new File(dir, "home");
    File licenses = new File(dir, "licenses");
    site.mkdir();
    home.mkdir();
    licenses.mkdir();
    Files.copy(new File("stubs/flavor-site/flavors.xml").toPath(), new File(site, "flavors.xml").toPath());
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(site, "javasrc-1.1.zip")));
    File[] files = new File("stubs/flavors/javasrc").listFiles();
    for (int i = 0; i < files.length; i++) {
      zip.putNextEntry(new ZipEntry("javasrc-1.1/" + files[i].getName()));
      String text = new String(Files.readAllBytes(files[i].toPath()), "UTF-8");
      // Each entry lives under javasrc-1.1/ and has its version attribute raised from 1.0 to 1.1.
      zip.write(text.replace("name=\"javasrc\" version=\"1.0\"", "name=\"javasrc\" version=\"1.1\"").getBytes("UTF-8"));
    }
    zip.close();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      // The request path, stripped of leading slashes, is resolved under the site folder.
      byte[] b = Files.readAllBytes(new File(site, ex.getRequestURI().getPath().replaceAll("^/+", "")).toPath());
      ex.sendResponseHeaders(200, b.length);
      ex.getResponseBody().write(b);
      ex.close();
    });
    server.start();
    try {
      AnyLanguagePack pack = new AnyLanguagePack();
      // The licenses folder stays empty, so the loaded flavor is unlicensed.
      FolderLicenseSettings none = new FolderLicenseSettings(licenses);
      pack.setFlavorsDirAndLoad(home, none);
      FlavorSite at = new FlavorSite("http://127.0.0.1:" + server.getAddress().getPort(), null);
      at.openRepository().findByName("javasrc").downloadTo(home);
      pack.loadFlavors(none);
      assertEquals(1, pack.getFlavors().getNamedFlavorCount());
      assertEquals("javasrc", pack.getFlavors().getNamedFlavor(0).getName());

      pack.getRecentRepositories().push(at);
      // After the download the installed javasrc is 1.1, the same version the site offers, so no
      // update is found.
      assertEquals("There are no updates available at \"" + at.getUrlText() + "\".", pack.checkForUpdates());

      JPanel about = pack.getCustomisedAboutBox();
      // The About box is filled asynchronously; this polls up to 100 times, every 50 ms, for about
      // 5 seconds in all.
      for (int i = 0; i < 100 && about.getComponentCount() == 0; i++)
        Thread.sleep(50);
      String html = ((JEditorPane) about.getComponent(0)).getText();
      assertTrue(html.contains("javasrc 1.1"), html);
      assertTrue(html.contains("Sorry license is expired"), html);
    } finally {
      server.stop(0);
    }
  }

  @Test
  void aFailedDownloadIsReportedToTheCaller() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      // Only the flavor list is served; the archive request gets 404, so downloadTo must throw
      // IOException.
      if (ex.getRequestURI().getPath().endsWith("/flavors.xml")) {
        byte[] b = Files.readAllBytes(new File("stubs/flavor-site/flavors.xml").toPath());
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
      } else
        ex.sendResponseHeaders(404, -1);
      ex.close();
    });
    server.start();
    try {
      FlavorRepository.AvailableFlavor javasrc = new FlavorSite("http://127.0.0.1:" + server.getAddress().getPort(), null)
          .openRepository().findByName("javasrc");
      assertThrows(IOException.class, () -> javasrc.downloadTo(dir));
    } finally {
      server.stop(0);
    }
  }
}
