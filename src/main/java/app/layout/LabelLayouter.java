package app.layout;

import java.util.ArrayList;
import java.util.List;

import app.geometry.Label;
import app.geometry.Point2;
import y.graph.DataMap;
import y.graph.EdgeCursor;
import y.graph.Edge;
import y.graph.EdgeSet;
import y.graph.NodeCursor;
import y.graph.NodeMap;
import y.graph.Node;

/**
 * A chained layouter that records the label layouts of nodes and edges before its delegate runs
 * and places the labels again afterwards.
 */
public class LabelLayouter implements ChainedLayouter {
  private LayouterKeys delegate;
  private DataMap edgeMap;
  private EdgeSet edgeLabelMap;
  private DataMap spareEdgeMap;
  private NodeMap nodeLabelMap;
  /**
   * By default edge labels are recorded and placed, while node labels are neither.
   */
  private boolean labelNodes = false;
  private boolean labelEdges = true;
  private boolean placeNodeLabels = false;
  private boolean centerLabels = false;
  private boolean placeEdgeLabels = true;
  private boolean offsetLabels = false;
  private boolean rotateLabels = false;
  private boolean keepLabelsInside = true;
  private boolean cleanLabels = true;

  public LabelLayouter() {
  }

  public void addChild(LayouterKeys layouter) {
    this.delegate = layouter;
  }

  public LayouterKeys getChild() {
    return delegate;
  }

  /**
   * The order matters. Labels are recorded relative to their nodes before the delegate runs,
   * placed afterwards, and only then are the maps this layouter registered removed. Without a
   * delegate nothing happens.
   */
  public void doLayout(LayoutGraph graph) {
    if (delegate != null) {
      // When both label kinds are disabled, recording is skipped and placeLabels only acts on
      // label data that was already registered.
      if (getLabelEdges() || getLabelNodes())
        createEdgeLabels(graph);
      delegate.doLayout(graph);
      placeLabels(graph);
      releaseMaps(graph);
    }
  }

  /**
   * Specifies whether edge labels are passed to
   * {@link app.layout.EdgeRouteUtils#flipIfNegative(app.geometry.Label)} before they are placed.
   *
   * @return true, if edge labels are passed to that method
   */
  public boolean getCleanLabels() {
    return cleanLabels;
  }

  /**
   * Specifies whether edge labels are passed to
   * {@link app.layout.EdgeRouteUtils#flipIfNegative(app.geometry.Label)} before they are placed.
   *
   * @param cleanLabels whether edge labels are passed to that method
   *
   */
  public void setCleanLabels(boolean cleanLabels) {
    this.cleanLabels = cleanLabels;
  }

  /**
   * Specifies whether the orientation of node labels is reset when they are recorded, keeping their anchor.
   *
   * @return true if the orientation of node labels is reset, false otherwise
   */
  public boolean getRotateLabels() {
    return rotateLabels;
  }

  /**
   * Specifies whether the orientation of node labels is reset when they are recorded, keeping their anchor.
   *
   * @param rotateLabels specifies whether the orientation of node labels is reset
   */
  public void setRotateLabels(boolean rotateLabels) {
    this.rotateLabels = rotateLabels;
  }

  /**
   * Specifies whether the orientation of edge labels is reset when they are recorded, keeping their anchor.
   *
   * @return true if the orientation of edge labels is reset, false otherwise
   */
  public boolean getKeepLabelsInside() {
    return keepLabelsInside;
  }

  /**
   * Specifies whether the orientation of edge labels is reset when they are recorded, keeping their anchor.
   *
   * @param magnify specifies whether the orientation of edge labels is reset
   */
  public void setKeepLabelsInside(boolean magnify) {
    this.keepLabelsInside = magnify;
  }

  public boolean canLayout(LayoutGraph graph) {
    if (delegate != null)
      return delegate.canLayout(graph);
    else
      return false;
  }

  private boolean hasEdgeMap() {
    return edgeMap != null;
  }

  /**
   * Stores the current labels of each edge and node relative to the centre of the source node or
   * of the node itself. A provider already registered under a key takes precedence, and nothing is
   * recorded for that kind. Ignored labels are left out, so stored arrays can be shorter than the
   * label arrays.
   */
  private void createEdgeLabels(LayoutGraph graph) {
      
    DataMap ehm = graph.getDataProvider(LayoutKeys.edgeLabelLayoutKey);
    DataMap ignoreMap = graph.getDataProvider(LayoutKeys.ignoreLabelKey);
    DataMap nhm = graph.getDataProvider(LayoutKeys.nodeLabelLayoutKey);
    if (ehm == null && getLabelEdges()) {
      edgeLabelMap = graph.createEdgeMap();
      graph.addDataProvider(LayoutKeys.edgeLabelLayoutKey, edgeLabelMap);
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        final MutableBounds sb = graph.getNodeLayout(edge.source());
        final MutableBounds tb = graph.getNodeLayout(edge.target());
        LayoutPath edgePath = graph.getLabelLayout(edge);

        PortLayoutSpec[] labels = graph.getEdgeLabels(edge);
        List edgeLabels = new ArrayList(labels.length);
        for (int i = 0; i < labels.length; i++) {
          if (ignoreMap != null && ignoreMap.getBool(labels[i])) {
            continue;
          }
          Label label = labels[i].getLabelModel().createLabelLayout(
                  labels[i].getOrientedBox().getSize(),
                  edgePath,
                  sb, tb,
                  labels[i].getModelParameter());
          // The anchor is saved before setUpVector and restored after it, so only the orientation
          // changes. This flag governs edge labels.
          if (keepLabelsInside) {
            // reset the orientation of the label, keeping its anchor
            Point2 last = label.getAnchor();
            label.setUpVector(0, -1);
            label.setAnchor(last);
          }
          // shift the label relative to the center of the source node
          label = label.moveBy(
                  - (sb.getX() + sb.getWidth() * 0.5),
                  - (sb.getY() + sb.getHeight() * 0.5));
          edgeLabels.add(new LabelBox(label, labels[i].getPlacementHint()));
        }
        edgeLabelMap.set(edge, (LabelBox[]) edgeLabels.toArray(new LabelBox[edgeLabels.size()]));
      }
    }
    if (nhm == null && getLabelNodes()) {
      nodeLabelMap = graph.createNodeMap();
      graph.addDataProvider(LayoutKeys.nodeLabelLayoutKey, nodeLabelMap);
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();
        MutableBounds mbounds = graph.getNodeLayout(node);
        PortSource[] vector = graph.getNodeLabels(node);
        List nodeLabels = new ArrayList(vector.length);
        for (int i = 0; i < vector.length; i++) {
          if (ignoreMap != null && ignoreMap.getBool(vector[i])) {
            continue;
          }
          
          Label label = vector[i].getLabelModel().createLabelLayout(
                  vector[i].getOrientedBox().getSize(),
                  mbounds,
                  vector[i].getModelParameter());
          if (rotateLabels) {
            // reset the orientation of the label, keeping its anchor
            Point2 last = label.getAnchor();
            label.setUpVector(0, -1);
            label.setAnchor(last);
          }
          // shift the label relative to the center of the node
          label = label.moveBy(
                  - (mbounds.getX() + mbounds.getWidth() * 0.5),
                  - (mbounds.getY() + mbounds.getHeight() * 0.5));
          nodeLabels.add(new LabelBox(label));
        }
        nodeLabelMap.set(node, (LabelBox[]) nodeLabels.toArray(new LabelBox[nodeLabels.size()]));
      }
    }
  }

  /**
   * Removes only the providers that createEdgeLabels registered. The fields stay null when a
   * provider was already registered, so that provider stays in place.
   */
  private void releaseMaps(LayoutGraph graph) {
    if (edgeLabelMap != null) {
      graph.removeDataProvider(LayoutKeys.edgeLabelLayoutKey);
      graph.disposeEdgeMap(edgeLabelMap);
      edgeLabelMap = null;
    }
    if (nodeLabelMap != null) {
      graph.removeDataProvider(LayoutKeys.nodeLabelLayoutKey);
      graph.disposeNodeMap(nodeLabelMap);
      nodeLabelMap = null;
    }
  }

  private void placeLabels(LayoutGraph graph) {
    // get the analyzed label-data
    DataMap ehm = graph.getDataProvider(LayoutKeys.edgeLabelLayoutKey);
    DataMap nhm = graph.getDataProvider(LayoutKeys.nodeLabelLayoutKey);
    DataMap ignoreMap = graph.getDataProvider(LayoutKeys.ignoreLabelKey);
    
    // Nothing is placed when no label data exists or placement is disabled for both kinds.
    if(ehm == null && nhm == null) {
      return;
    }
    if(!placeEdgeLabels && !placeNodeLabels)
    {
      return;
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();

      if (nhm != null && placeNodeLabels) {
        LabelBox[] vector = (LabelBox[]) nhm.get(node);
        PortSource[] pvec = graph.getNodeLabels(node);
        if (vector != null && pvec != null) {
          if (ignoreMap != null) {
            // Ignored labels were left out when recording, so y walks the compacted array while x
            // walks all labels.
            for (int x = 0, y = 0; x < pvec.length; x++) {
              if (ignoreMap.getBool(pvec[x])) {
                continue;
              }
              placeNodeLabel(graph, node, pvec[x], vector[y++]);
            }
          } else if (vector.length == pvec.length) {
            // Reached only when both arrays have equal length. A mismatch leaves the labels of
            // this node as they are.
            for (int x = 0; x < pvec.length; x++) {
              placeNodeLabel(graph, node, pvec[x], vector[x]);
            }
          }
        }
      }

      if (ehm != null && placeEdgeLabels) {
        // Walking the out-edges of every node visits each edge exactly once.
        for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
          LabelBox[] vector = (LabelBox[]) ehm.get(edge);
          PortLayoutSpec[] pvec = graph.getEdgeLabels(edge);
          if (vector != null && pvec != null) {
            if (ignoreMap != null) {
              for (int x = 0, y = 0; x < pvec.length; x++) {
                if (ignoreMap.getBool(pvec[x])) {
                  continue;
                }
                placeEdgeLabel(graph, edge, pvec[x], vector[y++]);
              }
            } else if (vector.length == pvec.length) {
              for (int x = 0; x < pvec.length; x++) {
                placeEdgeLabel(graph, edge, pvec[x], vector[x]);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Turns a stored label back into a model parameter. createLabelPlacement derives the parameter
   * from the label geometry, and createLabelLayout then yields the box the model allows for that
   * parameter. The parameter must exist first, and both are written to the label.
   */
  private void placeEdgeLabel(LayoutGraph graph,
          Edge edge, PortLayoutSpec port, LabelBox layout) {
    // gets the appropriated edge label model
    LabelModelProvider labelingModelProvider =
            port.getLabelModel();

    // gets the analyzed label-data
    Label label = layout.getLabel();

    if (getCleanLabels()) {
      EdgeRouteUtils.flipIfNegative(label);
    }

    LayoutPath edgePath = graph.getLabelLayout(edge);
    MutableBounds sourceBounds = graph.getNodeLayout(edge.source());
    MutableBounds targetBounds = graph.getNodeLayout(edge.target());
    // The stored label is relative to the source node centre. This adds the centre back, taken
    // from the layout after the delegate ran.
    if (getOffsetLabels()) {
      label = label.moveBy(
              sourceBounds.getX() + sourceBounds.getWidth() * 0.5,
              sourceBounds.getY() + sourceBounds.getHeight() * 0.5);
    }
    Object labelNotification = labelingModelProvider.createLabelPlacement(
            label, edgePath, sourceBounds, targetBounds);
    Label placement = labelingModelProvider.createLabelLayout(
            label.getSize(), edgePath, sourceBounds, targetBounds, labelNotification);

    port.setModelParameter(labelNotification);
    port.getOrientedBox().setFrom(placement);
  }

  /**
   * Works like placeEdgeLabel for node labels, using the node bounds after the delegate ran.
   */
  private void placeNodeLabel(LayoutGraph graph,
          Node node, PortSource port, LabelBox layout) {
    // gets the appropriated node label model
    LabelModel labelingModelProvider = port.getLabelModel();

    // gets the bounds of the node
    MutableBounds mbounds = graph.getNodeLayout(node);

    // gets the analyzed label-data
    Label label = layout.getLabel();
    
    // shift the label by the center of the node
    if (getCenterLabels()) {
      label = label.moveBy(
              mbounds.getX() + mbounds.getWidth() * 0.5,
              mbounds.getY() + mbounds.getHeight() * 0.5);
    }

    Object labelNotification = labelingModelProvider.createLabelParams(label, mbounds);
    Label placement = labelingModelProvider.createLabelLayout(
            label.getSize(), mbounds, labelNotification);

    port.setModelParameter(labelNotification);
    port.getOrientedBox().setFrom(placement);
  }

  /**
   * Specifies whether to position edge labels.
   *
   * @return true if labels for edges shall be positioned, false otherwise
   */
  public boolean getPlaceEdgeLabels() {
    return placeEdgeLabels;
  }

  /**
   * Specifies whether to position edge labels.
   *
   * @param placeEdgeLabels specifies whether labels for edges shall be positioned
   */
  public void setPlaceEdgeLabels(boolean placeEdgeLabels) {
    this.placeEdgeLabels = placeEdgeLabels;
  }

  /**
   * Specifies whether edge labels are shifted by the center of the source node before they are placed.
   *
   * @return true if edge labels are shifted, false otherwise
   */
  public boolean getOffsetLabels() {
    return offsetLabels;
  }

  /**
   * Specifies whether edge labels are shifted by the center of the source node before they are placed.
   *
   * @param offsetLabels specify whether edge labels are shifted
   */
  public void setOffsetLabels(boolean offsetLabels) {
    this.offsetLabels = offsetLabels;
  }

  /**
   * Specifies whether to position node labels.
   *
   * @return true if labels for nodes shall be positioned, false otherwise
   */
  public boolean getPlaceNodeLabels() {
    return placeNodeLabels;
  }

  /**
   * Specifies whether to position node labels.
   *
   * @param placeNodeLabels specifies whether labels for nodes shall be positioned
   */
  public void setPlaceNodeLabels(boolean placeNodeLabels) {
    this.placeNodeLabels = placeNodeLabels;
  }

  /**
   * Specifies whether node labels are shifted by the center of their node before they are placed.
   *
   * @return true if node labels are shifted, false otherwise
   */
  public boolean getCenterLabels() {
    return centerLabels;
  }

  /**
   * Specifies whether node labels are shifted by the center of their node before they are placed.
   *
   * @param centerLabels specifies whether node labels are shifted
   */
  public void setCenterLabels(boolean centerLabels) {
    this.centerLabels = centerLabels;
  }

  /**
   * Specifies whether label of nodes shall be handled by the label layouter.
   *
   * @param labelNodes specifies whether label of nodes shall be handled
   */
  public void setLabelNodes(boolean labelNodes) {
    this.labelNodes = labelNodes;
  }

  /**
   * Specifies whether label of nodes shall be handled by the label layouter.
   *
   * @return true if label of nodes shall be handled by the label layouter,
   *         false otherwise
   */
  public boolean getLabelNodes() {
    return labelNodes;
  }

  /**
   * Specifies whether label of edges shall be handled by the label layouter.
   *
   * @param labelEdges specifies whether label of edges shall be handled
   */
  public void setLabelEdges(boolean labelEdges) {
    this.labelEdges = labelEdges;
  }

  /**
   * Specifies whether label of edges shall be handled by the label layouter.
   *
   * @return true if label of edges shall be handled by the label layouter,
   *         false otherwise
   */
  public boolean getLabelEdges() {
    return labelEdges;
  }
}
