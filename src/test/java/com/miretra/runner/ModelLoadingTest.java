/*
 * Checks the ways a shop model reaches the program. The flavor's license check fails, yet its
 * runner can still be run on the v2 sources and its output loaded into a graph. The v1 data file
 * loads into a composition whose dicing is walked in tree order. A model graph is written as an XB
 * block and read back with its nodes, edges and parent links.
 */
package com.miretra.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.miretra.flavor.Flavor;
import com.miretra.flavor.FlavorException2;
import com.miretra.flavor.FlavorLoader;
import com.miretra.flavor.RunnerContext;
import com.miretra.flavor.metrics.ModuleView;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.model.Dicer;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementIterator;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.util.job.PseudoJob;
import com.miretra.util.options.Options;
import com.miretra.util.xml.XmlWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ModelLoadingTest {

  @Test
  void stubFlavorIsRefusedAndItsRunnerFeedsTheLoader() throws Exception {
    Flavor flavor = ShopModels.flavor();
    // With no license file in the flavor folder, the license check must fail.
    assertFalse(new File(flavor.getHome(), "metadata.lic").exists());
    assertThrows(FlavorException2.class, flavor::checkLicense);

    // behind the check: run the flavor's runner on the sources, then load its data file
    Options params = new Options();
    // The source folder goes in as params.src, the runner context supplies a temp file that
    // becomes the runner's data file, and the flavor's runner builds the command arguments from
    // that same context.
    params.put("params.src", ShopModels.resource("v2").getPath());
    RunnerContext context = new RunnerContext(flavor, params, null);
    String dataFile = context.getTempFile().getPath();
    ModelRunner runner = new ModelRunner(null, flavor, dataFile, flavor.getRunner().buildArguments(context));
    PseudoJob job = new PseudoJob("run", false, false);
    // The ExternalRunner is only constructed, not kept; the loader on the next line reads the data
    // file through the same runner and job.
    new ExternalRunner(runner, job, File.createTempFile("runner", ".log"));
    Graph graph = new GraphDataLoader(job, runner).graph;
    assertEquals(7, graph.getNodeCount());
    assertEquals(11, graph.getEdges().size());
    assertEquals(8 | 0, graph.findNode("shop.core.Cart").getEdgeTo(graph.findNode("shop.core.Priced")).getFlags());
  }

  @Test
  void dataFileIsReadAndWalkedAtEachDicer() throws Exception {
    ModelComponent model = ShopModels.composition("v1.xml");
    assertEquals(6, model.graph.getNodeCount());
    assertEquals("shop.core.Cart", model.findElement("shop.core.Cart").getFullName(false));
    assertEquals("shop.core", model.findElement("shop.core.Cart").getParent().getFullName(false));

    // The array holds only the module view, and the tree of each dicer must list the same nine
    // names in the same order.
    for (Dicer dicer : new Dicer[] { new ModuleView() }) {
      List names = new ArrayList();
      walk(dicer.dice(model).root, names);
      assertEquals("[shop, shop.core, shop.core.Cart, shop.core.Item, shop.core.Priced, shop.ui, shop.ui.View, "
          + "shop.util, shop.util.Money]", names.toString());
    }
  }

  @Test
  void modelGraphSurvivesAnXbBlock() throws Exception {
    Graph graph = ShopModels.load("v1.xml").graph;
    NodeXBHandler handler = new NodeXBHandler(new FlavorLoader(ShopModels.FLAVORS, null), "javasrc");
    // Round trip: the graph is written through an XmlWriter into a byte buffer, and the handler's
    // reader parses those bytes into a new graph.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    handler.createWriter().write(new XmlWriter(out), graph);
    Graph read = handler.getReader().read(new ByteArrayInputStream(out.toByteArray()), null);
    assertEquals(6, read.getNodeCount());
    assertEquals(8, read.getEdges().size());
    // The read node's element is a NodeRecord whose parent link and formatted name are rebuilt
    // from the block.
    NodeRecord line = (NodeRecord) read.findNode("shop.core.Cart.Line").element;
    assertEquals("shop.core.Cart", line.getParent().getKey());
    assertEquals("shop.core.Cart.Line", line.formatName(false));
  }

  /**
   * Depth-first with parents before children; the root itself is skipped, so the list starts at
   * shop.
   */
  private static void walk(Element2 e, List names) {
    if (!e.isRoot())
      names.add(e.getFullName(false));
    for (ElementIterator i = e.childIterator(); i.hasNext();)
      walk(i.next(), names);
  }
}
