/*
 * Publishes a three-component javasrc snapshot into a new repository and runs the stats page's
 * collector chain on a PageContext. It then renders the result through the presenter registry over
 * the /tracker/ resources. A second pass loads the snapshot, selects a model whose modules are
 * marked unresolved and in error, and runs AnyStatsCollector alone on a fresh context.
 */
package com.miretra.assemblies.seaview.any;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.runner.ShopModels;
import com.miretra.seaview.RepositoryFactory;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.pages.PageContext;
import com.miretra.seaview.pages.PageRequest;
import com.miretra.seaview.pages.collectors.Chain2;
import com.miretra.seaview.pages.presenter.PresenterRegistry;
import com.miretra.util.Resources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stats page: the size of a snapshot's model, its modules, externals and parse errors. */
class AnyStatsCollectorTest {

  @TempDir
  File dir;

  @Test
  void statsPageCountsTheModulesOfTheSnapshot() throws Exception {
    AnyLanguagePack pack = new AnyLanguagePack();
    AnyProject project = ProjectFileTest.javasrcProject(pack, dir);
    Map components = ProjectFileTest.components(project, 3);
    RepositoryFactory repository = RepositoryFactory.create(pack, new File(dir, "repo"), null);
    repository.publish("d", "s1", new Date(), 3, components);

    PageContext con = new PageContext(new Element("response"), System.out);
    con.setApplication(pack);
    con.setRequest(new PageRequest("stats.html", new HashMap(), null));
    con.setProject(repository);
    // Chain2 is expected to put the stats element under the response root, register it under
    // "stats" and set the outer_class property.
    new Chain2().collect(con);
    Element stats = con.getRoot().getChild("stats");
    assertEquals("3", stats.getChild("size").getChildText("size"));
    assertEquals("3", stats.getChild("size").getChildText("modules-all"));
    assertEquals("0", stats.getChild("parse-errors").getChildText("count"));
    assertEquals("3", con.getProperties().getProperty("outer_class"));
    assertSame(stats, con.get("stats"));
    ByteArrayOutputStream html = new ByteArrayOutputStream();
    PresenterRegistry registry = new PresenterRegistry(pack, Resources.getResourcePath("/tracker/"));
    // The presenter is chosen by the request, stats.html, and writes its HTML into the buffer.
    registry.getPresenter(con.getRequest(true)).present(registry, con.getRequest(true), con,
        new Document(con.getRoot()), html);
    assertTrue(html.toString("UTF-8").contains("(3 not nested)"), html.toString("UTF-8"));

    // a model whose parser marked modules unresolved and in error (model/states.xml)
    Snapshot snapshot = repository.getDepot("d").getSnapshotAt(0);
    // Runs the load job on this thread, so the model is in place before a component is selected.
    snapshot.new LoadJob().run();
    snapshot.setSelectedComponent(ShopModels.composition("states.xml"));
    con = new PageContext(new Element("response"), System.out);
    con.setSnapshot(snapshot);
    new AnyStatsCollector().collect(con);
    stats = con.getRoot().getChild("stats");
    assertEquals("3", stats.getChild("size").getChildText("modules-all"));
    // Of the three modules, one is expected to be external and two to be in parse error, with each
    // error listed as a node.
    assertEquals("1", stats.getChild("externals").getChildText("count"));
    assertEquals("2", stats.getChild("parse-errors").getChildText("count"));
    assertEquals(2, stats.getChild("parse-errors").getChildren("node").size());
  }
}
