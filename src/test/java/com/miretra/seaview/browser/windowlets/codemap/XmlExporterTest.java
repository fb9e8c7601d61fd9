/*
 * Exports the code map layering of a new browser, holding one cell named core, and parses the
 * bytes back. The root must be grid-set with the user attribute set to user.name, and the cell
 * must sit under grid and row. An output stream whose every write throws must make export throw an
 * IOException.
 */
package com.miretra.seaview.browser.windowlets.codemap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.windowlets.WindowletFixtures;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

class XmlExporterTest {

  @Test
  void exportsTheLayeringOfTheCodemapTaggedWithTheUser() throws Exception {
    ProjectBrowser browser = new ProjectBrowser(WindowletFixtures.app(), WindowletFixtures.workspace(), false);
    // One model is added, with one cell named core; it is read back below as grid, row, cell.
    browser.getCodemapBrowser().getLayering().addModel().addCell().setName("core");

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new XmlExporter(browser.getContext()).export(out);
    Element root = new SAXBuilder().build(new ByteArrayInputStream(out.toByteArray())).getRootElement();
    assertEquals("grid-set", root.getName());
    assertEquals(System.getProperty("user.name"), root.getAttributeValue("user"));
    assertEquals("core", root.getChild("grid").getChild("row").getChild("cell").getAttributeValue("name"));

    // a write that fails, as on a full disk, fails the export, so the user is told
    assertThrows(IOException.class, () -> new XmlExporter(browser.getContext()).export(new OutputStream() {
      public void write(int b) throws IOException {
        throw new IOException("No space left on device");
      }
    }));
  }
}
