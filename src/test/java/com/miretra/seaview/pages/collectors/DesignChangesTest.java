/*
 * Tests the lite-view and design-changes collectors and the filtered dicer they use. A package
 * dicer names each item by its key and uses "." as separator. One test runs the changes page on a
 * demo repository, one cuts a three-node graph through selector filters, and one feeds a
 * hand-built view to the design-changes collector twice.
 */
package com.miretra.seaview.pages.collectors;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.cli.NLanguagePack;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.model.Dicer;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.NodeTest;
import com.miretra.foundation.model.Selector;
import com.miretra.foundation.model.filter.FilteredHiDicer;
import com.miretra.foundation.xb.XbModel;
import com.miretra.seaview.DemoRepository;
import com.miretra.seaview.pages.PageContext;
import com.miretra.seaview.pages.PageRequest;
import com.miretra.util.keys.Keyed;
import com.miretra.util.options.Options;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The design changes page: the lite view of a snapshot and the modules a restructuring changed. */
class DesignChangesTest {

  @TempDir
  File dir;

  /** Cuts the model's items by their dotted keys into packages. */
  static class PackageDicer extends Dicer {
    public String getTypeName() { return "package"; }
    public String getTitle() { return "Package"; }
    public String getCaption() { return "Package"; }
    public String getSeparator() { return "."; }
    public void setSeparator(String separator) { }
    public void configure(Options settings) { }
    public NodeTest getMetaGroup() { return e -> e.isAssembly(); }
    protected String getNameFor(Keyed object) { return String.valueOf(object.getKey()); }
  }

  private static PageContext page(NLanguagePack pack, File root, String name, Map parameters) throws Exception {
    PageContext con = new PageContext(new Element("response"), System.out);
    con.setApplication(pack);
    con.setRequest(new PageRequest(name + ".xml", parameters, null));
    con.setProject(new com.miretra.seaview.RepositoryFactory(pack, root));
    new Chain2().collect(con);
    return con;
  }

  @Test
  void theChangesPageCutsTheLiteModel() throws Exception {
    // The pack offers only the package dicer, which the changes page uses when no dicer parameter
    // is given.
    NLanguagePack pack = new NLanguagePack() {
      @Override
      public Dicer[] getDicers() {
        return new Dicer[] {new PackageDicer()};
      }
    };
    File root = new File(dir, "repo");
    DemoRepository.create(pack, root);
    Map parameters = new HashMap();
    parameters.put("project", "alpha");
    PageContext con = page(pack, root, "changes", parameters);
    String xml = new XMLOutputter().outputString(con.getRoot());
    // The lite view echoes the dicer's separator and holds an empty design-changes element. The
    // cut model's first child is package p, with four children.
    assertTrue(xml.contains("<lite-view><separator>.</separator><design-changes /></lite-view>"), xml);
    Element2 p = ((ModelComponent)con.get(LiteViewCollector.LITE_VIEW)).root.childIterator().next();
    assertEquals("p", p.getName());
    assertEquals(4, p.getChildCount());

    // Asking for the module dicer yields an error element inside lite-view in place of a view.
    parameters.put("dicer", "module");
    con = page(pack, root, "changes", parameters);
    assertEquals("Dicer is not a HiDicer", con.getRoot().getChild("lite-view").getChildText("error"));
  }

  @Test
  void theFilterKeepsWhatTheSelectorPicks() throws Exception {
    Graph graph = new Graph();
    graph.addNode(new Element2("p.C0", "C0"));
    graph.addNode(new Element2("p.C1", "C1"));
    graph.addNode(new Element2("q.C2", "C2"));
    FilteredHiDicer view = new FilteredHiDicer(new PackageDicer());
    // The selector keeps only key p.C1. The cut therefore holds package p with the single child
    // C1, and q disappears along with C2.
    Selector c1 = e -> e.getKey().equals("p.C1");
    view.setFilter(c1.createFilter(view));
    ModelComponent cut = view.createComponent(new XbModel(graph, null), null, null);
    assertEquals(1, cut.root.getChildCount());
    Element2 p = cut.root.childIterator().next();
    assertEquals("p", p.getName());
    assertEquals("C1", p.childIterator().next().getName());
    assertEquals(1, p.getChildCount());

    // A selector that matches nothing leaves the cut root with no children.
    Selector none = e -> false;
    view.setFilter(none.createFilter(view));
    assertEquals(0, view.createComponent(new XbModel(graph, null), null, null).root.getChildCount());
  }

  @Test
  void aMovedModuleIsADesignChange() throws Exception {
    ModelComponent view = new ModelComponent(null, null);
    // c, keyed a.c, sits first under a, which matches its key. So the first run reports an empty
    // design-changes element.
    Element2 a = new Element2("a", "a"), b = new Element2("b", "b"), c = new Element2("a.c", "c");
    view.root.addChild(a);
    view.root.addChild(b);
    a.addChild(c);
    PageContext con = new PageContext(new Element("response"), System.out);
    con.put(LiteViewCollector.LITE_VIEW, view);
    new DesignChangesCollector().collect(con);
    assertEquals(0, con.getRoot().getChild("design-changes").getChildren().size());

    // After c is added under b, the second run appends a second design-changes element, read by
    // index 1. It names b at level 1.
    b.addChild(c);
    new DesignChangesCollector().collect(con);
    Element changed = (Element)con.getRoot().getChildren("design-changes").get(1);
    assertEquals(1, changed.getChildren("hinode").size(), new XMLOutputter().outputString(changed));
    assertEquals("b", changed.getChild("hinode").getChildText("name"));
    assertEquals("1", changed.getChild("hinode").getChildText("level"));
  }
}
