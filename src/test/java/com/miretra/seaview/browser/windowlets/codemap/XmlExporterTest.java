package com.miretra.seaview.browser.windowlets.codemap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miretra.seaview.browser.BlankIcons;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.Workspace;
import com.miretra.widgets.app.ApplicationContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

class XmlExporterTest {

  @Test
  void exportsTheLayeringOfTheCodemapTaggedWithTheUser() throws Exception {
    ApplicationContext app = new ApplicationContext();
    app.setTheme(new BlankIcons(), false);
    ProjectBrowser browser = new ProjectBrowser(app, (Workspace) Proxy.newProxyInstance(Workspace.class.getClassLoader(),
        new Class[] { Workspace.class }, (x, m, args) -> null), false);
    browser.getCodemapBrowser().getLayering().addModel().addCell().setName("core");

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new XmlExporter(browser.getContext()).export(out);
    Element root = new SAXBuilder().build(new ByteArrayInputStream(out.toByteArray())).getRootElement();
    assertEquals("grid-set", root.getName());
    assertEquals(System.getProperty("user.name"), root.getAttributeValue("user"));
    assertEquals("core", root.getChild("grid").getChild("row").getChild("cell").getAttributeValue("name"));
  }
}
