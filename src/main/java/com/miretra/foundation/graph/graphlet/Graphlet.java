package com.miretra.foundation.graph.graphlet;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.weight.GraphOps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * <p> A <i>Graphlet</i> instance is a structure that retains both the
 * partitioning from the full graph, and also a subgraph containing the subset.
 * </p>
 */
public class Graphlet implements Comparable {

  /**
   * The graph that this graphlet is part of.
   */
  public final Graph graph;

  /**
   * Indicates that this graphlet represents one of possible multiple components
   * of the source graph.
   */
  public static final int KIND_COMPONENT = 1;

  /**
   * Indicates that this graphlet represents all stand-alone nodes of the source
   * graph.
   */
  public static final int KIND_SINGLETONS = 2;

  /**
   * Indicates that this graphlet  represents one of possible multiple strongly
   * connected components of the source graph.
   */
  public static final int KIND_CONNECTED = 3;

  /**
   * An unmodifiable view of the caller's list, not a copy.
   */
  private final List nodes;

  private final int kind;

  /**
   * Built lazily by getSubgraph and kept until clearSubgraph is called.
   */
  private Graph subgraph = null;

  /**
   * Partition a graph into components.
   *
   * @param graph             the graph to split
   * @param splitSingletons   list all single-node components as one object if
   *                           true
   * @return an array of graphlet objects for the components found
   */
  public static Graphlet[] splitComponents(Graph graph, boolean splitSingletons) {

    // With splitSingletons false, every single-node component becomes its own KIND_COMPONENT
    // graphlet.
    List<Graphlet> graphlets = new ArrayList<Graphlet>();

    List<Object> singletons = new ArrayList<Object>();

    for (ComponentNodes c : (List<ComponentNodes>) ComponentNodes.findComponents(graph)) {

      List nodes = c.getNodes();

      if (splitSingletons && nodes.size() == 1) {
        singletons.add(nodes.get(0));
      }
      else {
        graphlets.add(new Graphlet(graph, nodes, KIND_COMPONENT));
      }
    }

    // All single nodes are gathered into one graphlet. It sorts after the components because its
    // kind code is higher.
    if (singletons.size() > 0) {
      graphlets.add(new Graphlet(graph, singletons, KIND_SINGLETONS));
    }

    Graphlet[] result = new Graphlet[graphlets.size()];
    graphlets.toArray(result);
    // Sorts by kind, then by ascending node count.
    Arrays.sort(result);

    return result;
  }

  /**
   * Partition a graph into its multi-node strongly connected components.
   */
  public static Graphlet[] fromConnectedComponents(Graph graph) {
    // Only components of more than one node come back, so the constructor's non-empty check always
    // passes here.
    ConnectedComponents c = new ConnectedComponents(graph);

    Graphlet[] result = new Graphlet[c.getComponentCount()];
    for (int i = 0; i < c.getComponentCount(); i++) {
      result[i] = new Graphlet(graph, c.getComponent(i), KIND_CONNECTED);
    }

    Arrays.sort(result);

    return result;
  }


  /**
   * Create a new graphlet for the given graph and nodes and given kind as
   * listed above.
   *
   * @param graph  the graph that this graphlet represents a partition of
   * @param nodes  a list of nodes that form the subset for this graphlet
   * @param kind   one of the constants defined in this class, e.g. KIND_COMPONENT
   */
  @SuppressWarnings("unchecked")
  public Graphlet(Graph graph, List nodes, int kind) {
    // An empty graphlet is rejected, so nodes.size() is always at least 1.
    if (nodes == null || nodes.size() == 0) {
      throw new IllegalArgumentException("Graphlet must contain at least one node");
    }

    this.graph = graph;
    // Later changes to the caller's list still show through this view.
    this.nodes = Collections.unmodifiableList(nodes);
    this.kind = kind;
  }

  /**
   * Simple object description
   */
  @Override
  public String toString() {
    return "Graphlet of " + nodes.size();
  }

  /**
   * A list of the original nodes for this graphlet.
   */
  public List getNodes() {
    return nodes;
  }

  /**
   * The subgraph of the parent graph, induced by the nodes of this graphlet.
   */
  public Graph getSubgraph() {
    // Later changes to the graph are not reflected until clearSubgraph is called.
    if (subgraph == null) {
      subgraph = GraphOps.induceSubgraph(graph, nodes);
    }

    return subgraph;
  }

  /**
   * Discard any cached subgraph.
   */
  public void clearSubgraph() {
    subgraph = null;
  }

  /**
   * The kind code for this graphlet. See constants above.
   */
  public int getKind() {
    return kind;
  }
  
  public int compareTo(Object that) {

    int result = 0;

    // A null or non-Graphlet argument compares as equal (0).
    if (that != null && that instanceof Graphlet) {
      // Subtraction is safe because kind codes and node counts are small and non-negative.
      result = kind - ((Graphlet) that).kind;
      if (result == 0) {
        result = nodes.size() - ((Graphlet) that).nodes.size();
      }
    }

    return result;
  }
}
