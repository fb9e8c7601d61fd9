package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.layout.random.RandomLayouter;
import y.graph.Node;
import y.graph.NodeMap;

class CompositionTest {

  /** A stage that logs its name before and after its core. */
  static class LoggingStage extends AbstractLayoutStage {
    final String name;
    final List log;

    LoggingStage(String name, List log) {
      this.name = name;
      this.log = log;
    }

    public boolean canLayout(LayoutGraph graph) {
      return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
      log.add(name + "<");
      doLayoutCore(graph);
      log.add(name + ">");
    }
  }

  /** A layouter that logs its name. */
  static LayouterKeys logging(final String name, final List log, final boolean accepts) {
    return new LayouterKeys() {
      public boolean canLayout(LayoutGraph graph) {
        return accepts;
      }

      public void doLayout(LayoutGraph graph) {
        log.add(name);
      }
    };
  }

  @Test
  void chainsCompositesAndMultiplexers() {
    GraphMappings g = new GraphMappings();
    Node a = g.createNode(), b = g.createNode();
    g.createEdge(a, b);
    List log = new ArrayList();

    // a chain runs its stages from the first to the last, then its core
    StageChain chain = new StageChain(new LoggingStage("s1", log), new LoggingStage("s2", log));
    chain.addChild(logging("core", log, true));
    assertTrue(chain.canLayout(g));
    chain.doLayout(g);
    assertEquals(Arrays.asList("s1<", "s2<", "core", "s2>", "s1>"), log);

    // a composite runs its layouters in the order they were added and needs all to accept
    log.clear();
    CompositeLayouter composite = new CompositeLayouter();
    composite.addLayouter(logging("x", log, true));
    composite.addLayouter(logging("y", log, true));
    composite.doLayout(g);
    assertEquals(Arrays.asList("x", "y"), log);
    composite.addLayouter(logging("z", log, false));
    assertFalse(composite.canLayout(g));

    // a multiplexer picks the layouter registered for the first node, else its core
    log.clear();
    LayoutMultiplexer multiplexer = new LayoutMultiplexer();
    multiplexer.addChild(logging("core", log, true));
    multiplexer.doLayout(g);
    NodeMap choice = g.createNodeMap();
    choice.set(a, logging("chosen", log, true));
    g.addDataProvider(LayoutMultiplexer.layouterKey, choice);
    multiplexer.doLayout(g);
    assertEquals(Arrays.asList("core", "chosen"), log);

    // a layouter with its own stages serves as the core of a stage
    log.clear();
    RandomLayouter random = new RandomLayouter();
    LoggingStage outer = new LoggingStage("outer", log);
    outer.addChild(random);
    outer.doLayout(g);
    assertEquals(Arrays.asList("outer<", "outer>"), log);
    assertTrue(g.getX(a) >= 0 && g.getX(a) <= 500);
  }
}
