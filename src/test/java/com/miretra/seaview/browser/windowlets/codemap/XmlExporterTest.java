package com.miretra.seaview.browser.windowlets.codemap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.seaview.browser.BrowserContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

class XmlExporterTest {

  @Test
  void exportsTheCodemapLayeringTaggedWithTheUser() throws Exception {
    LayeringSystem layering = new LayeringSystem('.');
    layering.addModel().addCell().setName("core");
    BrowserContext context = new BrowserContext(null);
    context.setLayeringModel(layering);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new XmlExporter(context).export(out);
    Element root = new SAXBuilder().build(new ByteArrayInputStream(out.toByteArray())).getRootElement();
    assertEquals("grid-set", root.getName());
    assertEquals(System.getProperty("user.name"), root.getAttributeValue("user"));
    assertEquals(1, root.getChildren().size());
  }
}
