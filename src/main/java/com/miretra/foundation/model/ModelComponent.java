package com.miretra.foundation.model;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.xb.XbModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

/**
 * A hierarchy of {@link Element2}s built by a view over a loaded model: its root, an index from
 * key to element, and the model graph whose edges are the dependencies of the assemblies.
 */
public class ModelComponent {

  /**
   * The loaded model this hierarchy was built from.
   */
  public final XbModel model;

  public final Graph graph;

  public final ViewBuilder view;

  public final Element2 root;

  /**
   * The flavor descriptor text of the model, if the model was made by a flavor.
   */
  public String flavorDescriptor;

  /**
   * The element the views fall back on when their selection maps onto none; null for none.
   */
  public Element2 focusNode;

  private final Map index = new HashMap();

  private final Map links = new HashMap();

  /**
   * The restructuring changes made to this hierarchy.
   */
  public final ChangeHistory history = new ChangeHistory(this);

  /**
   * The saved restructuring set of this hierarchy, a "set" element; null if none was saved.
   */
  private Element element;

  /**
   * Dependencies taken out by a restructuring, each under the edge it stands for.
   */
  private final Map removedEdges = new HashMap();

  private final java.util.Set addedEdges = new java.util.HashSet();

  private MetricSet metricSet;

  public ModelComponent(XbModel model, ViewBuilder view) {
    this.model = model;
    this.graph = model != null ? model.graph : null;
    this.view = view;
    this.root = new Element2(new Object(), view != null ? view.getLabel() : "root");
    root.component = this;
  }

  void register(Element2 e) {
    e.component = this;
    index.put(e.getKey(), e);
    for (ElementIterator i = e.childIterator(); i.hasNext();)
      register(i.next());
  }

  void unregister(Element2 e) {
    if (index.get(e.getKey()) == e)
      index.remove(e.getKey());
    e.component = null;
    for (ElementIterator i = e.childIterator(); i.hasNext();)
      unregister(i.next());
  }

  public Element2 findElement(Object key) {
    return (Element2) index.get(key);
  }

  /**
   * Finds the element with the given key; with byName set, an element whose full name is the
   * key is found too.
   */
  public Element2 findElement(Object key, boolean byName) {
    Element2 e = findElement(key);
    if (e == null && byName)
      for (Iterator i = index.values().iterator(); e == null && i.hasNext();) {
        Element2 c = (Element2) i.next();
        if (c.getFullName(false).equals(key))
          e = c;
      }
    return e;
  }

  public Element2 getElement(Object key) {
    return findElement(key);
  }

  /**
   * Follows the path of names down from the given element.
   *
   * @return the element reached, or null if a name has no child
   */
  public Element2 lookup(String[] path, Element2 from) {
    Element2 e = from;
    for (int i = 0; e != null && i < path.length; i++) {
      Element2 next = null;
      for (ElementIterator c = e.childIterator(); next == null && c.hasNext();) {
        Element2 child = c.next();
        if (path[i].equals(child.getName()))
          next = child;
      }
      e = next;
    }
    return e;
  }

  /**
   * The element that stands for the given graph node.
   */
  public Element2 getElement(Node n) {
    return findElement(n.getKey());
  }

  /**
   * Records a link that the model keeps for one of its edges.
   */
  public void addLink(Link link) {
    links.put(link.getEdge(), link);
  }

  public Link getLinkFor(Edge e) {
    return (Link) links.get(e);
  }

  /**
   * Slices the model: each element the selector picks (the topmost on its path) becomes a node,
   * and each edge between assemblies below two different picked elements becomes an edge between
   * their nodes.  With rich set, edges keep the flags of the edges they stand for, and their
   * weights summed, each edge counting at least 1.
   */
  public Graph createGraph(Selector selector, boolean rich) {
    Graph result = new Graph();
    Map owners = new HashMap();
    collectSlices(root, selector, null, result, owners);
    for (Iterator i = owners.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      Node from = result.findNode(((Element2) entry.getValue()).getKey());
      for (EdgeIterator ei = ((Node) entry.getKey()).edgeIterator(Edge.START_SIDE); ei.hasNext();) {
        Edge e = ei.next();
        Element2 target = (Element2) owners.get(e.to);
        if (target == null || target == entry.getValue())
          continue;
        Edge sliced = from.connectTo(result.findNode(target.getKey()));
        if (rich) {
          sliced.addFlag(e.getFlags());
          sliced.addWeight(Math.max(1, e.getWeight()));
        }
      }
    }
    return result;
  }

  private void collectSlices(Element2 e, Selector selector, Element2 owner, Graph result, Map owners) {
    if (owner == null && selector.select(e)) {
      owner = e;
      result.addNode(e);
    }
    if (owner != null && e.isAssembly())
      owners.put(((Assembly) e).getNode(), owner);
    for (ElementIterator i = e.childIterator(); i.hasNext();)
      collectSlices(i.next(), selector, owner, result, owners);
  }

  public Element getElement() {
    return element;
  }

  public void setElement(Element element) {
    this.element = element;
  }

  /**
   * @return the structural-analysis metrics last applied to this hierarchy, or null
   */
  public MetricSet getMetricSet() {
    return metricSet;
  }

  public void setMetricSet(MetricSet metricSet) {
    this.metricSet = metricSet;
  }

  public Edge getRemovedEdge(Edge e) {
    return (Edge) removedEdges.get(e);
  }

  public void addRemovedEdge(Edge e, Edge removed) {
    removedEdges.put(e, removed);
  }

  /**
   * Forgets that the edge was removed.
   */
  public void restoreEdge(Edge e) {
    removedEdges.remove(e);
  }

  /**
   * Rebuilds the index from the tree as it now stands, hidden elements included.
   */
  public void refresh() {
    index.clear();
    reindex(root);
  }

  private void reindex(Element2 e) {
    e.component = this;
    index.put(e.getKey(), e);
    for (Iterator i = e.getHiddenChildren().iterator(); i.hasNext();)
      reindex((Element2) i.next());
    for (ElementIterator i = e.childIterator(); i.hasNext();)
      reindex(i.next());
  }

  /**
   * The edge if it is one of the model's own dependencies, null if a restructuring added it.
   */
  public Edge findLink(Edge e) {
    return addedEdges.contains(e) ? null : e;
  }

  /**
   * The edge if a restructuring of this hierarchy added it, null if it is one of the model's own.
   */
  public Edge findEdge(Edge e) {
    return addedEdges.contains(e) ? e : null;
  }

  /**
   * Records a dependency that a restructuring added; forgetAddedEdge forgets it again.
   */
  public void recordAddedEdge(Edge e) {
    addedEdges.add(e);
  }

  public void forgetAddedEdge(Edge e) {
    addedEdges.remove(e);
  }

  /**
   * Whether the hierarchy can take a change now: it is built and no batch of changes is open.
   */
  public boolean isReady() {
    return root != null && !history.isBatching();
  }

  /**
   * Starts a new record of the elements changed by the next update.
   */
  public void beginUpdate() {
    if (!history.isBatching())
      history.getChanged().clear();
  }

  /**
   * @return whether some element of the hierarchy is hidden (filtered out of the views)
   */
  public boolean isFiltered() {
    return hasHidden(root);
  }

  private static boolean hasHidden(Element2 e) {
    if (e.hasHiddenChildren())
      return true;
    for (Iterator i = e.getChildren().iterator(); i.hasNext();)
      if (hasHidden((Element2) i.next()))
        return true;
    return false;
  }

  /**
   * @return whether the hierarchy can be restructured: no element has two children of one name
   */
  public boolean isRestructurable() {
    return hasUniqueNames(root);
  }

  private static boolean hasUniqueNames(Element2 e) {
    java.util.Set names = new java.util.HashSet();
    for (Iterator i = e.getChildren().iterator(); i.hasNext();) {
      Element2 child = (Element2) i.next();
      if (!names.add(child.getName(true)) || !hasUniqueNames(child))
        return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "ModelComponent " + root.getName() + " of " + index.size();
  }
}
