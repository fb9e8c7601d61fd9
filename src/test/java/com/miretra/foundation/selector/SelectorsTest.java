/*
 * Builds graphs of the v1 shop composition through four kinds of node filter and checks the nodes
 * and edges each one keeps: by class, by an explicit set of elements, by a full-name pattern and
 * by a node test. It then applies an inclusive view filter, which prunes the model it is given in
 * place. That is why the second test loads a model of its own.
 */
package com.miretra.foundation.selector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.miretra.flavor.metrics.MetricsRoot;
import com.miretra.foundation.filter.SimpleViewFilter;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.NodeSet;
import com.miretra.foundation.model.NodeTest;
import com.miretra.runner.ShopModels;
import com.miretra.util.pattern.Pattern;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class SelectorsTest {

  @Test
  void selectorsPickNodesByClassSetAndPattern() throws Exception {
    ModelComponent model = ShopModels.composition("v1.xml");

    // by class: the topmost typed assemblies; the nested Line folds into Cart
    Graph classes = model.createGraph(new ClassNodeFilter(), true);
    assertEquals(5, classes.getNodeCount());
    assertEquals(7, classes.getEdges().size());

    // by set: the three packages, with core and util depending on each other
    NodeSet packages = new NodeSet();
    packages.add(model.findElement("package:shop.core"));
    packages.add(model.findElement("package:shop.ui"));
    packages.add(model.findElement("package:shop.util"));
    Graph sliced = model.createGraph(new SetNodeFilter(packages), true);
    assertEquals(3, sliced.getEdges().size());

    // by pattern: the elements whose full names match
    Pattern pattern = new Pattern("shop.*.M*", '.');
    Graph matched = model.createGraph(new AnyOfFilter(e -> pattern.matches(e.getFullName(false))), false);
    assertEquals("[shop.util.Money]", matched.getNodes().toString());

    // by test: only the members (nested types)
    Graph members = model.createGraph(new AnyOfFilter(new NodeTest[] { MetricsRoot.getInstance().memberFilter }), false);
    assertEquals("[shop.core.Cart.Line]", members.getNodes().toString());
    // Filters compare by the test they wrap: two wrappers of memberFilter are equal, while
    // wrappers of memberFilter and moduleFilter are not.
    assertEquals(new AnyOfFilter(MetricsRoot.getInstance().memberFilter), new AnyOfFilter(MetricsRoot.getInstance().memberFilter));
    assertNotEquals(new AnyOfFilter(MetricsRoot.getInstance().memberFilter), new AnyOfFilter(MetricsRoot.getInstance().moduleFilter));
  }

  @Test
  void inclusiveFilterKeepsOnlyThePathToTheSelection() throws Exception {
    ModelComponent model = ShopModels.composition("v1.xml");
    // Only the path to Item is kept, so the root ends with a single child and elements off that
    // path, such as shop.ui.View, can no longer be found.
    new SimpleViewFilter(Collections.singleton(model.findElement("shop.core.Item")), true).apply(model);
    assertEquals(1, model.root.getContents().size());
    assertEquals(null, model.findElement("shop.ui.View"));
  }
}
