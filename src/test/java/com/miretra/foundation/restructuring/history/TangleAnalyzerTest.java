package com.miretra.foundation.restructuring.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.metrics.Metric;
import com.miretra.foundation.metrics.MetricSet;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.partition.ConeSet;
import com.miretra.foundation.restructuring.Chain;
import com.miretra.foundation.restructuring.TangleResult;
import com.miretra.runner.ShopModels;

import org.junit.jupiter.api.Test;

class TangleAnalyzerTest {

  /**
   * The size of a folder that lies on a cycle among its siblings, else 0.
   */
  private static Integer tangledSize(Element2 e) {
    if (e.isRoot() || !e.isFolder())
      return Integer.valueOf(0);
    Graph siblings = e.getParent().getGraph(false);
    ConeSet cones = new ConeSet(siblings, false);
    Node n = siblings.findNode(e.getKey());
    return Integer.valueOf(n != null && cones.getCone(n).contains(n) ? e.getSize() : 0);
  }

  private static RestructureItem item(Metric m) {
    return new RestructureItem() {
      public Metric getSource() {
        return m;
      }

      public boolean matches(Element2 atom, boolean deep, boolean optimise) {
        return m.valueOf(atom).intValue() > 0;
      }
    };
  }

  @Test
  void tanglicityBeforeAndAfterARestructuring() throws Exception {
    ModelComponent m = ShopModels.composition("v1.xml");
    MetricSet metrics = new MetricSet(null);
    Metric tanglicity = metrics.createMetric("Tanglicity", null, TangleAnalyzerTest::tangledSize);
    Metric fat = metrics.createMetric("Fat", null, e -> Integer.valueOf(e.hasEntities(false) && e.getChildCount() > 2 ? 1 : 0));
    TangleAnalyzer analyzer = new TangleAnalyzer(metrics);
    analyzer.register(item(tanglicity));
    analyzer.register(item(fat));

    // core (4 items) and util (1) depend on each other: 5 of the 6 items are tangled; the fat core
    // holds 4 of 6, and its fat nested parts are not counted again
    StringBuffer report = new StringBuffer();
    TangleResult before = analyzer.analyze(m, report);
    assertEquals("[shop.core, shop.util]", before.tangles.toString());
    assertEquals(83.0f, before.tanglicity, 0.01f);
    assertEquals(67.0f, before.complexity, 0.01f);

    // moving Money into core ends the cycle between the packages
    assertNull(Chain.createMove(m.findElement("shop.util.Money"), m.findElement("package:shop.core")).apply(m, 0));
    TangleResult after = analyzer.analyze(m, null);
    assertEquals(0, after.tangles.size());
    assertEquals(0.0f, after.tanglicity, 0.01f);
  }
}
