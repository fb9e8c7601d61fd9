/*
 * Makes room for edge labels in a layered drawing. groupEdges splits out-edges between layers with
 * one-by-one dummy nodes in new dummy layers. It records in realEdges the original edge each dummy
 * stands for and in edgeIndex each node's layer in the expanded layer list. It then assigns each
 * original edge's labels to nodes of its dummy chain, and positionLabels sizes those nodes as
 * stacked label boxes. applyLayout later turns the label locations into absolute ones and lines up
 * labels along horizontal path segments through stackLabels; it reads the label lists that
 * groupEdges fills, so groupEdges must run first.
 */
package layout.hierarchic;

import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.cursor.ArraySorter2;
import app.geometry.Point2;
import app.layout.LabelBox;
import app.layout.LabelFlags;
import app.layout.LayoutGraph;
import app.layout.LayoutKeys;
import app.layout.MutableBounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Instances keep the graph and the shared maps between groupEdges and applyLayout; the label lists
 * in nodeLabels exist only after groupEdges has run.
 */
class EdgeGroupLayouter {
  private LayoutGraph graph;
  /**
   * Maps a chain node to a Config list of the LabelBox objects placed on it; each groupEdges call
   * creates it anew, and positionLabels and applyLayout read it.
   */
  private NodeMap nodeLabels;
  private boolean enabled;
  /**
   * forwardOrder sorts labels before they are stacked along a segment; reverseOrder compares with
   * the two arguments swapped.
   */
  private static Comparator forwardOrder = new LabelOrder(false);
  private static Comparator reverseOrder = new LabelOrder(true);
  /**
   * Holds for each node its index in the expanded layer list; the same index selects the node's
   * entry in the chain list, because DUMMY entries are inserted at matching positions.
   */
  private NodeMap edgeIndex;
  /**
   * Maps a dummy node to the original edge it carries; a node with no entry ends any walk along a
   * chain.
   */
  private NodeMap realEdges;
  /**
   * Holds a boolean per original edge; when it is set, the chain end chosen for label types 1 and
   * 2 is swapped and the label stack is mirrored top to bottom.
   */
  private DataMap directions;
  /**
   * While true, a dummy layer is inserted only after layers that have an unshared labelled
   * out-edge; while false, one is inserted after every layer but the last.
   */
  private boolean flipped = false;

  /**
   * The graph and the three maps are kept by reference and written by groupEdges; flipped starts
   * as true here, not as the field's false.
   */
  public EdgeGroupLayouter(LayoutGraph graph, NodeMap edgeIndex, NodeMap realEdges, DataMap directions) {
    this.graph = graph;
    this.edgeIndex = edgeIndex;
    this.realEdges = realEdges;
    this.directions = directions;
    this.flipped = true;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  /**
   * Returns the input array unchanged when canLayout fails. Otherwise it returns a new array with
   * dummy layers between the input layers, and it changes the graph in place: each split edge is
   * replaced by two edges through a dummy node. Example: for layers A, B, C where only A has a
   * labelled edge and flipped is true, the result is A, D, B, C with layer ids 0, 1, 2, 3.
   */
  public NodeList[] groupEdges(NodeList[] layers) {
    int trace = AbstractLayouter.trace;
    if (!this.canLayout()) {
      return layers;
    }
    // chainMap is handed to createChain for each layer and marks each new dummy node with DUMMY.
    NodeMap chainMap = LabelHelper.createNodeMap(this.graph);
    // position of every node inside its layer
    int[] positions = new int[this.graph.nodeCount()];
    // Positions restart at zero in each layer, so nodes of different layers can share a value; the
    // array is handed to the two comparators below.
    int layerIndex = 0;
    layerLoop:
    while(layerIndex < layers.length) {
      int position = 0;
      NodeCursor cursor = layers[layerIndex].cursor();
      while(true) {
        if (cursor.ok()) {
          positions[cursor.node().index()] = position;
          cursor.next();
          ++position;
          if (trace == 0) {
            if (trace == 0) {
              continue;
            }
            ++layerIndex;
          }
        } else {
          ++layerIndex;
        }
        if (trace != 0) {
          break;
        }
        continue layerLoop;
      }
      break;
    }

    NodeOrderComparator sourceOrder = new NodeOrderComparator(positions, NodeOrderComparator.SOURCE_ORDER);
    NodeOrderComparator targetOrder = new NodeOrderComparator(positions, NodeOrderComparator.TARGET_ORDER);
    // Edges are reordered by the positions of their end nodes before any dummy node is created;
    // NodeOrderComparator decides the exact order.
    this.graph.sortEdges(sourceOrder, targetOrder);
    // result collects the input layers and the new dummy layers in output order; its size just
    // before a layer is added is that layer's id.
    Config result = new Config();
    Object[] chains = new Object[layers.length];
    // chainList starts with one createChain result per input layer, and a DUMMY entry is later
    // inserted at each dummy layer's index. Example: after a dummy layer follows layer 0, the
    // entries are chain0, DUMMY, chain1, so entry i always matches result element i.
    List chainList = new ArrayList(layers.length * 2);
    int index = 0;
    while(true) {
      if (index < layers.length) {
        chainList.add(chains[index] = LabelHelper.createChain(layers[index], chainMap));
        ++index;
        if (trace != 0) {
          break;
        }
        if (trace == 0) {
          continue;
        }
      }
      index = 0;
      break;
    }

    int count;
    layerLoop2:
    while(true) {
      outer: {
        if (index < layers.length) {
          NodeList layer = layers[index];
          // Both ids are taken before the layer is added, so the dummy layer that may follow gets
          // the next id.
          Integer layerId = new Integer(result.size());
          Integer dummyLayerId = new Integer(result.size() + 1);
          result.add(layer);
          DataMap labelMap = this.graph.getDataProvider(LayoutKeys.edgeLabelLayoutKey);
          // With flipped false, labelsFound starts true, so the scan below is skipped and every
          // gap but the last gets a dummy layer.
          count = this.flipped ? 1 : 0;
          if (trace == 0) {
            boolean labelsFound = count == 0;
            ListCell cell = layer.firstCell();
            cellLoop:
            while(true) {
              boolean stop = false;
              Object value = null;
              int state;
              // Until a label is found, each node passes through state 0, which tags it and scans
              // its out-edges; once a label is found, state 1 only tags the remaining nodes with
              // the layer id.
              if (cell != null) {
                stop = labelsFound;
                if (trace == 0) {
                  if (!stop) {
                    value = cell.info();
                    state = 0;
                  } else {
                    state = 1;
                  }
                } else {
                  state = 2;
                }
              } else {
                state = 1;
              }

              stateLoop:
              while(true) {
                switch(state) {
                case 0: {
                  Node node = (Node)value;
                  this.edgeIndex.set(node, layerId);
                  // Only nodes without a real edge have their out-edges scanned.
                  if (this.realEdges.get(node) == null) {
                    Edge edge = node.firstOutEdge();
                    do {
                      if (edge == null) {
                        break;
                      }
                      stop = labelsFound;
                      if (trace != 0) {
                        state = 2;
                        continue stateLoop;
                      }
                      if (stop) {
                        break;
                      }
                      // When the edge ends at a chain node, its labels are read from the original
                      // edge that chain carries; otherwise they are read from the edge itself.
                      Edge realEdge = (Edge)this.realEdges.get(edge.target());
                      LabelBox[] labels;
                      if (realEdge == null) {
                        labels = (LabelBox[])labelMap.get(edge);
                        if (trace != 0) {
                          labels = (LabelBox[])labelMap.get(realEdge);
                        }
                      } else {
                        labels = (LabelBox[])labelMap.get(realEdge);
                      }
                      // A labelled edge counts only if isSharedLabel finds no FIRST or LAST layer
                      // along its chain; the first such edge ends the scan.
                      if (labels != null && labels.length > 0 && !this.isSharedLabel(edge, chainList)) {
                        labelsFound = true;
                        if (trace == 0) {
                          break;
                        }
                      }
                      edge = edge.nextOutEdge();
                    } while(trace == 0);
                  }
                  cell = cell.next();
                  if (trace != 0) {
                    state = 1;
                    continue;
                  }
                  continue cellLoop;
                }
                // Tags the rest of the layer; at the end stop takes the value of flipped, so state
                // 2 skips the dummy layer only when flipped is true and no label was found.
                case 1:
                  if (cell != null) {
                    this.edgeIndex.set(cell.info(), layerId);
                    cell = cell.next();
                    if (trace != 0) {
                      break;
                    }
                    if (trace == 0) {
                      state = 1;
                      continue;
                    }
                  }
                  stop = this.flipped;
                  state = 2;
                  continue;
                default:
                  if (stop && !labelsFound) {
                    break stateLoop;
                  }
                  break;
                }

                // No dummy layer follows the last input layer.
                if (index >= layers.length - 1) {
                  break;
                }

                // split every edge leaving this layer by a dummy node in a new layer
                NodeList dummyLayer = new NodeList();
                result.add(dummyLayer);
                chainList.add(result.size() - 1, LabelHelper.DUMMY);
                NodeCursor nodes = layer.cursor();
                while(nodes.ok()) {
                  Node node = nodes.node();
                  // The out-degree is read before splitting because each split adds a new out-edge
                  // from node to its dummy; the loop stops after that many edges.
                  int degree = node.outDegree();
                  value = node.outEdges();
                  if (trace != 0) {
                    state = 0;
                    continue stateLoop;
                  }
                  Object outEdges = value;
                  while(degree > 0) {
                    Edge edge = ((EdgeCursor)outEdges).edge();
                    Node target = edge.target();
                    Node dummy = this.graph.createNode();
                    chainMap.set(dummy, LabelHelper.DUMMY);
                    this.graph.setSize(dummy, 1.0D, 1.0D);
                    Edge inEdge = this.graph.createEdge(node, dummy);
                    Edge outEdge = this.graph.createEdge(dummy, target);
                    // The new edges keep the port points of the removed edge: the first one keeps
                    // its source point and the second one its target point.
                    this.graph.getLayoutPath(inEdge).setSourcePoint(this.graph.getLayoutPath(edge).getSourcePoint());
                    this.graph.getLayoutPath(outEdge).setTargetPoint(this.graph.getLayoutPath(edge).getTargetPoint());
                    // The dummy takes the original edge of the source node if it has one, else
                    // that of the target, else the split edge itself, so a chain running through
                    // nodes that already carry a real edge keeps that edge.
                    Object original = this.realEdges.get(node);
                    value = original;
                    if (trace != 0) {
                      state = 0;
                      continue stateLoop;
                    }

                    if (value == null) {
                      original = this.realEdges.get(target);
                    }

                    if (original == null) {
                      original = edge;
                    }

                    this.realEdges.set(dummy, original);
                    dummyLayer.add(dummy);
                    this.edgeIndex.set(dummy, dummyLayerId);
                    // The split edge is removed only after its port points have been copied.
                    this.graph.removeEdge(edge);
                    ((EdgeCursor)outEdges).next();
                    --degree;
                    if (trace != 0) {
                      break;
                    }
                  }

                  nodes.next();
                  if (trace != 0) {
                    break;
                  }
                }
                break;
              }

              ++index;
              if (trace != 0) {
                break outer;
              }
              continue layerLoop2;
            }
          }
          break;
        }
      }
      count = result.size();
      break;
    }

    // Sized by the number of output layers and reused for each chain in turn.
    Node[] chainNodes = new Node[count];
    this.nodeLabels = this.graph.createNodeMap();
    EdgeCursor edges = this.graph.edges();
    edgeLoop:
    while(true) {
      int flag = edges.ok() ? 1 : 0;
      flagLoop:
      while(true) {
        if (flag != 0) {
          Edge edge = edges.edge();
          if (trace != 0) {
            break;
          }

          // A chain starts only at an edge that leaves a node without a real edge and enters a
          // chain node; its labels come from the original edge the chain carries.
          Object sourceReal = this.realEdges.get(edge.source());
          chainLoop:
          while(sourceReal == null && this.realEdges.get(edge.target()) != null) {
            Edge realEdge = (Edge)this.realEdges.get(edge.target());
            LabelBox[] labels = this.getEdgeLabels(realEdge);
            if (labels == null || labels.length <= 0) {
              break;
            }

            // collect the nodes of the chain that may carry labels
            int chainLength = 0;
            Edge current = edge;
            // Follows first out-edges until a node without a real edge is reached; only nodes in
            // dummy layers, or in layers whose chain entry is FIRST or LAST, become candidates for
            // labels.
            while(this.realEdges.get(current.target()) != null) {
              Node node = current.target();
              Object role = chainList.get(this.edgeIndex.getIndex(node));
              sourceReal = role;
              if (trace != 0) {
                continue chainLoop;
              }

              if (sourceReal == LabelHelper.DUMMY || role == LabelHelper.LAST || role == LabelHelper.FIRST) {
                chainNodes[chainLength++] = node;
              }

              current = node.firstOutEdge();
              if (trace != 0) {
                break;
              }
            }

            int labelIndex = 0;
            do {
              if (labelIndex >= labels.length) {
                break;
              }
              // The type is normalized so that type 7 is handled like type 0.
              flag = normalizeType(labels[labelIndex].flags());
              if (trace != 0) {
                continue flagLoop;
              }
              Node anchor;
              placed: {
                other: {
                  reverse: {
                    // Types 0 and 4 go to the middle candidate, chainNodes[chainLength / 2]. Type
                    // 1 goes to the end nearer the real edge's source, and type 2 to the end
                    // nearer its target, whichever way the chain runs. Any other type goes to the
                    // first candidate.
                    switch(flag) {
                    case 0:
                    case 4:
                      break;
                    case 1:
                      anchor = chainNodes[this.directions.getBool(realEdge) ? chainLength - 1 : 0];
                      if (trace != 0) {
                        break;
                      }
                      break placed;
                    case 2:
                      break reverse;
                    default:
                      break other;
                    }
                    // Example: with five candidates, 5 / 2 = 2 picks the third node; with four
                    // candidates, 4 / 2 = 2 also picks the third.
                    anchor = chainNodes[chainLength / 2];
                    if (trace == 0) {
                      break placed;
                    }
                  }
                  anchor = chainNodes[this.directions.getBool(realEdge) ? 0 : chainLength - 1];
                  if (trace == 0) {
                    break placed;
                  }
                }
                anchor = chainNodes[0];
              }
              // Labels of one original edge can end on different chain nodes, and each node
              // gathers its own list.
              this.addLabel(anchor, labels[labelIndex]);
              ++labelIndex;
            } while(trace == 0);
            break;
          }

          edges.next();
          if (trace == 0) {
            continue edgeLoop;
          }
        }
        break;
      }

      this.positionLabels();
      return (NodeList[])result.toArray(new NodeList[result.size()]);
    }
  }

  /**
   * Creates the node's list on first use, so nodeLabels only holds entries for nodes that received
   * a label.
   */
  private void addLabel(Node node, LabelBox label) {
    Config labels = (Config)this.nodeLabels.get(node);
    if (labels == null) {
      labels = new Config();
      this.nodeLabels.set(node, labels);
    }

    labels.add(label);
  }

  /**
   * Returns the largest width in the list, or 0 for an empty list; every entry must be a LabelBox.
   */
  double maxWidth(List list) {
    int trace = AbstractLayouter.trace;
    double width = 0.0D;
    int index = 0;
    double max;
    while(index < list.size()) {
      max = Math.max(((LabelBox)list.get(index)).getWidth(), width);
      if (trace != 0) {
        return max;
      }
      width = max;
      ++index;
      if (trace != 0) {
        break;
      }
    }

    max = width;
    return max;
  }

  /**
   * For each labelled node, it computes the widths of three columns, stacks the labels by type and
   * side, sizes the node to fit the stack, and moves the ports of the node's first in-edge and
   * first out-edge to the border between the two side columns. Label locations stay relative to
   * the node until applyLayout adds the node position.
   */
  private void positionLabels() {
    int trace = AbstractLayouter.trace;
    List right = new ArrayList(5);
    List left = new ArrayList(5);
    List center = new ArrayList(5);
    NodeCursor nodes = this.graph.nodes();

    while(true) {
      int flag = nodes.ok() ? 1 : 0;
      nodeLoop:
      while(true) {
        if (flag != 0) {
          Node node = nodes.node();
          Config labelList = (Config)this.nodeLabels.get(node);
          nodeDone: {
            if (labelList != null) {
              LabelBox[] labels = (LabelBox[])labelList.toArray(new LabelBox[labelList.size()]);
              // groupEdges places labels only on chain nodes, so a labelled node without a real
              // edge raises an exception.
              Edge realEdge = (Edge)this.realEdges.get(node);
              if (realEdge == null) {
                throw new IllegalStateException("realEdge == null: Can't be!!!");
              }

              // Labels on side 16 fill the right column, labels on side 32 the left one, and
              // labels on any other side the center column; each width is that of the widest label
              // in its column.
              double rightWidth = 0.0D;
              double leftWidth = 0.0D;
              double centerWidth = 0.0D;
              int labelIndex = 0;
              sizing:
              while(true) {
                int current = labelIndex;
                int limit = labels.length;
                while(true) {
                  if (current < limit) {
                    LabelBox label = labels[labelIndex];
                    byte position = label.flags().getSideOfEdge();
                    current = position;
                    limit = 16;
                    if (trace != 0) {
                      continue;
                    }
                    measured: {
                      if (current == limit) {
                        rightWidth = Math.max(rightWidth, label.getWidth());
                        if (trace == 0) {
                          break measured;
                        }
                      }
                      if (position == 32) {
                        leftWidth = Math.max(leftWidth, label.getWidth());
                        if (trace != 0) {
                          centerWidth = Math.max(centerWidth, label.getWidth());
                        }
                      } else {
                        centerWidth = Math.max(centerWidth, label.getWidth());
                      }
                    }
                    ++labelIndex;
                    if (trace == 0) {
                      break;
                    }
                  }

                  // A side narrower than half the center column is widened to that half, so center
                  // labels centered on x = leftWidth stay inside the node. Example: center 40,
                  // right 10 and left 5 give right 20, left 20 and a node width of 40.
                  if (centerWidth > rightWidth * 2.0D) {
                    rightWidth = centerWidth / 2.0D;
                  }

                  if (centerWidth > leftWidth * 2.0D) {
                    leftWidth = centerWidth / 2.0D;
                  }

                  // label types in the order they are stacked
                  byte[] types = new byte[]{1, 4, 0, 2};
                  // height is the running bottom of the stack; each type group starts below the
                  // previous one.
                  double height = 0.0D;
                  int typeIndex = 0;
                  typeLoop:
                  while(true) {
                    int actual = typeIndex;
                    int expected = types.length;
                    typeScan:
                    while(actual < expected) {
                      // For each type, the labels of that normalized type are split by side,
                      // keeping their array order.
                      right.clear();
                      left.clear();
                      center.clear();
                      flag = 0;
                      if (trace != 0) {
                        continue nodeLoop;
                      }

                      int scanIndex = flag;
                      while(scanIndex < labels.length) {
                        LabelBox label = labels[scanIndex];
                        LabelFlags flags = label.flags();
                        actual = normalizeType(flags);
                        expected = types[typeIndex];
                        if (trace != 0) {
                          continue typeScan;
                        }
                        sorted: {
                          if (actual == expected) {
                            other: {
                              switch(flags.getSideOfEdge()) {
                              case 16:
                                right.add(label);
                                if (trace != 0) {
                                  break;
                                }
                                break sorted;
                              case 32:
                                break;
                              default:
                                break other;
                              }
                              left.add(label);
                              if (trace == 0) {
                                break sorted;
                              }
                            }
                            center.add(label);
                          }
                        }
                        ++scanIndex;
                        if (trace != 0) {
                          break;
                        }
                      }

                      // Right labels start at x = leftWidth and left labels end there; both
                      // columns stack from the same top, and the group continues below the taller
                      // column. Example: from height 0, right labels of heights 10 and 12 and one
                      // left label of height 8 leave height at 22.
                      double rightHeight = height;
                      double leftHeight = height;
                      int rowIndex = 0;
                      while(true) {
                        if (rowIndex < right.size()) {
                          LabelBox label = (LabelBox)right.get(rowIndex);
                          label.setLocation(leftWidth, rightHeight);
                          rightHeight += label.getHeight();
                          ++rowIndex;
                          if (trace != 0) {
                            break;
                          }
                          if (trace == 0) {
                            continue;
                          }
                        }
                        rowIndex = 0;
                        break;
                      }

                      while(true) {
                        if (rowIndex < left.size()) {
                          LabelBox label = (LabelBox)left.get(rowIndex);
                          label.setLocation(leftWidth - label.getWidth(), leftHeight);
                          leftHeight += label.getHeight();
                          ++rowIndex;
                          if (trace != 0) {
                            break;
                          }
                          if (trace == 0) {
                            continue;
                          }
                        }
                        height = Math.max(rightHeight, leftHeight);
                        break;
                      }

                      // Center labels are stacked below both side columns, each centered on x =
                      // leftWidth.
                      int centerIndex = 0;
                      while(true) {
                        if (centerIndex < center.size()) {
                          LabelBox label = (LabelBox)center.get(centerIndex);
                          label.setLocation(leftWidth - label.getWidth() / 2.0D, height);
                          height += label.getHeight();
                          ++centerIndex;
                          if (trace != 0) {
                            break;
                          }
                          if (trace == 0) {
                            continue;
                          }
                        }
                        ++typeIndex;
                        break;
                      }

                      if (trace != 0) {
                        break;
                      }
                      continue typeLoop;
                    }

                    // Labels whose normalized type is not 1, 4, 0 or 2 are not moved and add no
                    // height, although they still count toward the column widths.
                    this.graph.setSize(node, rightWidth + leftWidth, height);
                    // Measured from the node center, x lands on the column border, leftWidth from
                    // the left edge, and y on the top edge for the incoming edge and on the bottom
                    // edge for the outgoing one. Example: left 20, right 20 and height 30 give
                    // offsets (0, -15) and (0, 15).
                    Point2 targetPoint = new Point2(-(rightWidth + leftWidth) / 2.0D + leftWidth, -height / 2.0D);
                    this.graph.setTargetOffset(node.firstInEdge(), targetPoint);
                    Point2 sourcePoint = new Point2(-(rightWidth + leftWidth) / 2.0D + leftWidth, height / 2.0D);
                    this.graph.setSourceOffset(node.firstOutEdge(), sourcePoint);
                    // For reversed real edges the stack is mirrored top to bottom, so y becomes
                    // height - labelHeight - y.
                    if (this.directions.getBool(realEdge)) {
                      int flipIndex = 0;
                      do {
                        if (flipIndex >= labels.length) {
                          break;
                        }
                        LabelBox label = labels[flipIndex];
                        // Example: with height 30, a label 10 high at y 0 moves to y 20.
                        label.setLocation(label.getX(), height - label.getHeight() - label.getY());
                        ++flipIndex;
                        if (trace != 0) {
                          break nodeDone;
                        }
                      } while(trace == 0);
                    }
                    break sizing;
                  }
                }
              }
            }
            nodes.next();
          }
          if (trace == 0) {
            break;
          }
        }
        return;
      }
    }
  }

  /**
   * Returns null when the graph has no label provider or when the edge has no labels entry.
   */
  public LabelBox[] getEdgeLabels(Edge edge) {
    DataMap labelMap = this.graph.getDataProvider(LayoutKeys.edgeLabelLayoutKey);
    return labelMap == null ? null : (LabelBox[])labelMap.get(edge);
  }

  /**
   * Copies the node's label list into an array, or returns null when groupEdges placed no label on
   * that node.
   */
  private LabelBox[] getNodeLabels(Node node) {
    LabelBox[] labels = null;
    Config labelList = (Config)this.nodeLabels.get(node);
    if (labelList != null) {
      labels = (LabelBox[])labelList.toArray(new LabelBox[labelList.size()]);
    }

    return labels;
  }

  /**
   * Both groupEdges and applyLayout do nothing unless the layouter is enabled and the graph has a
   * data provider for edge labels.
   */
  private boolean canLayout() {
    if (!this.isEnabled()) {
      return false;
    } else {
      return this.graph.getDataProvider(LayoutKeys.edgeLabelLayoutKey) == null ? false : true;
    }
  }

  /**
   * Needs node coordinates to be set and nodeLabels to be filled by groupEdges; each label's
   * relative location is shifted by its node's x and y. Example: a label at (5, 10) on a node at
   * (100, 200) ends at (105, 210).
   */
  public void applyLayout(EdgeList edgeList) {
    int trace = AbstractLayouter.trace;
    if (!this.canLayout()) {
      return;
    }

    NodeCursor nodes = this.graph.nodes();
    while(nodes.ok()) {
      Node node = nodes.node();
      LabelBox[] labelBoxes = this.getNodeLabels(node);
      if (trace != 0) {
        return;
      }

      nodeDone: {
        if (labelBoxes != null) {
          if (this.realEdges.get(node) == null) {
            throw new IllegalStateException("realEdge == null: Can't be!!!");
          }

          MutableBounds bounds = this.graph.getNodeLayout(node);
          double x = bounds.getX();
          double y = bounds.getY();
          bounds.getWidth();
          bounds.getHeight();
          int index = 0;
          do {
            if (index >= labelBoxes.length) {
              break;
            }
            double labelX = labelBoxes[index].getX();
            double labelY = labelBoxes[index].getY();
            labelBoxes[index].setLocation(labelX + x, labelY + y);
            ++index;
            if (trace != 0) {
              break nodeDone;
            }
          } while(trace == 0);
        }
        nodes.next();
      }

      if (trace != 0) {
        break;
      }
    }

    // Edge label alignment runs after the label locations are absolute.
    this.alignLabels(edgeList);
    this.alignAllLabels();
  }

  /**
   * Does what alignLabels does, but for the edges of the whole graph that a routing step marked.
   */
  public void alignAllLabels() {
    int trace = AbstractLayouter.trace;
    EdgeCursor edges = this.graph.edges();
    // Edges are selected with the graph's isMarked; labels of unmarked edges stay where they are.
    while(edges.ok()) {
      if (this.graph.isMarked(edges.edge())) {
        Edge edge = edges.edge();
        LabelBox[] labels = this.getEdgeLabels(edge);
        if (labels != null) {
          // Sorting puts type 1 labels first and type 2 labels last, which the stopping rules of
          // stackLabels depend on.
          ArraySorter2.sort(labels, forwardOrder);
          Config bendList = this.graph.getPath(edge);
          Point2[] points = (Point2[])bendList.toArray(new Point2[bendList.size()]);
          // The path must hold at least one point.
          Point2 previous = points[0];
          int index = 1;
          passes:
          while(true) {
            int order;
            forward: {
              // The forward pass stops at the first segment whose ends have equal y, which is a
              // horizontal one, and stacks labels from that segment's earlier point.
              if (index < points.length) {
                Point2 point = points[index];
                double previousY = previous.getY();
                double pointY = point.getY();
                order = previousY > pointY ? 1 : previousY == pointY ? 0 : -1;
                if (trace == 0) {
                  if (order == 0) {
                    this.stackLabels(previous, point, labels, true);
                    if (trace == 0) {
                      order = index;
                      break forward;
                    }
                  }
                  previous = point;
                  ++index;
                  if (trace == 0) {
                    continue;
                  }
                  order = index;
                }
              } else {
                order = index;
              }
            }

            if (order >= points.length) {
            }

            // The backward pass scans from the path end for the last horizontal segment and stacks
            // the type 2 labels from its later point; when the path has no horizontal segment, no
            // label moves.
            Point2 next = points[points.length - 1];
            int backIndex = points.length - 2;
            int backOrder;
            while(backIndex >= 0) {
              Point2 point = points[backIndex];
              double nextY = next.getY();
              double pointY = point.getY();
              backOrder = nextY > pointY ? 1 : nextY == pointY ? 0 : -1;
              if (trace != 0) {
                break passes;
              }
              if (backOrder == 0) {
                this.stackLabels(next, point, labels, false);
                if (trace == 0) {
                  break;
                }
              }
              next = point;
              --backIndex;
              if (trace != 0) {
                break;
              }
            }
            backOrder = backIndex;
            break;
          }
        }
      }

      edges.next();
      if (trace != 0) {
        break;
      }
    }
  }

  /**
   * For each edge in the list that has labels, places the leading labels beside the first
   * horizontal segment and the type 2 labels beside the last one. With a single horizontal
   * segment, each group starts at one end and runs toward the other.
   */
  public void alignLabels(EdgeList edgeList) {
    int trace = AbstractLayouter.trace;
    EdgeCursor edgeCursor = edgeList.cursor();
    while(edgeCursor.ok()) {
      Edge edge = edgeCursor.edge();
      LabelBox[] labelBoxes = this.getEdgeLabels(edge);
      if (labelBoxes != null) {
        // The sorted order puts type 2 labels at the back, where the backward stacking takes them
        // from.
        ArraySorter2.sort(labelBoxes, forwardOrder);
        Config bendList = this.graph.getPath(edge);
        Point2[] points = (Point2[])bendList.toArray(new Point2[bendList.size()]);
        Point2 previous = points[0];
        int index = 1;
        passes:
        while(true) {
          int order;
          forward: {
            if (index < points.length) {
              Point2 point = points[index];
              double previousY = previous.getY();
              double pointY = point.getY();
              order = previousY > pointY ? 1 : previousY == pointY ? 0 : -1;
              if (trace == 0) {
                if (order == 0) {
                  this.stackLabels(previous, point, labelBoxes, true);
                  if (trace == 0) {
                    order = index;
                    break forward;
                  }
                }
                previous = point;
                ++index;
                if (trace == 0) {
                  continue;
                }
                order = index;
              }
            } else {
              order = index;
            }
          }

          if (order >= points.length) {
          }

          Point2 next = points[points.length - 1];
          int backIndex = points.length - 2;
          int backOrder;
          while(backIndex >= 0) {
            Point2 point = points[backIndex];
            double nextY = next.getY();
            double pointY = point.getY();
            backOrder = nextY > pointY ? 1 : nextY == pointY ? 0 : -1;
            if (trace != 0) {
              break passes;
            }
            if (backOrder == 0) {
              this.stackLabels(next, point, labelBoxes, false);
              if (trace == 0) {
                break;
              }
            }
            next = point;
            --backIndex;
            if (trace != 0) {
              break;
            }
          }
          backOrder = backIndex;
          break;
        }
      }

      edgeCursor.next();
      if (trace != 0) {
        break;
      }
    }
  }

  /**
   * Lays labels in a row from start toward end, starting 10 units past start, with 10 units
   * between labels and each label centered on start's y. With forward set, it takes labels from
   * the front until the first type 2 label; otherwise it takes them from the back while they are
   * type 2. Example: start (100, 50), end (300, 50), and two non-type-2 labels 30 and 20 wide and
   * 10 high end at (110, 45) and (150, 45).
   */
  void stackLabels(Point2 start, Point2 end, LabelBox[] labels, boolean forward) {
    int trace = AbstractLayouter.trace;
    if (start.getX() < end.getX()) {
      if (forward) {
        double x = start.getX() + 10.0D;
        double y = start.getY();
        int index = 0;
        do {
          if (index >= labels.length) {
            return;
          }
          LabelBox label = labels[index];
          if (label.flags().getType() == 2) {
            return;
          }
          label.setLocation(x, y - label.getHeight() / 2.0D);
          x += label.getWidth() + 10.0D;
          ++index;
        } while(trace == 0);
      }

      // Type 2 labels are taken from the back, so with sorted input the last label sits nearest
      // start.
      double x = start.getX() + 10.0D;
      double y = start.getY();
      int index = labels.length - 1;
      do {
        if (index < 0) {
          return;
        }
        LabelBox label = labels[index];
        if (label.flags().getType() != 2) {
          return;
        }
        label.setLocation(x, y - label.getHeight() / 2.0D);
        x += label.getWidth() + 10.0D;
        --index;
      } while(trace == 0);
    }

    // When end is not right of start, the row grows leftwards: x marks each label's right edge, so
    // its location is x minus its width.
    if (forward) {
      double x = start.getX() - 10.0D;
      double y = start.getY();
      int index = 0;
      do {
        if (index >= labels.length) {
          return;
        }
        LabelBox label = labels[index];
        if (label.flags().getType() == 2) {
          return;
        }
        label.setLocation(x - label.getWidth(), y - label.getHeight() / 2.0D);
        x -= label.getWidth() + 10.0D;
        ++index;
      } while(trace == 0);
    }

    double x = start.getX() - 10.0D;
    double y = start.getY();
    int index = labels.length - 1;
    while(index >= 0) {
      LabelBox label = labels[index];
      if (label.flags().getType() != 2) {
        return;
      }
      label.setLocation(x - label.getWidth(), y - label.getHeight() / 2.0D);
      x -= label.getWidth() + 10.0D;
      --index;
      if (trace != 0) {
        break;
      }
    }
  }

  /**
   * Returns true when a chain node behind the edge's source, or ahead of its target, lies in a
   * layer whose chain entry is FIRST or LAST. Positions step by one per node, matching a chain
   * with one node per consecutive layer. Example: an edge from layer 2 into a chain node in layer
   * 3 checks entry 3, then entry 4, and goes on while nodes have real edges.
   */
  private boolean isSharedLabel(Edge edge, List chains) {
    int trace = AbstractLayouter.trace;
    Edge current = edge;
    int position = this.edgeIndex.getIndex(current.source());
    Object role = null;
    Object first = null;
    int pending;

    // walk backwards along the chain
    while(true) {
      if (this.realEdges.get(current.source()) != null) {
        role = chains.get(position);
        first = LabelHelper.FIRST;
        if (trace != 0) {
          pending = 1;
          break;
        }

        if (role == first || chains.get(position) == LabelHelper.LAST) {
          return true;
        }

        current = current.source().firstInEdge();
        --position;
        if (trace == 0) {
          continue;
        }
      }

      current = edge;
      position = this.edgeIndex.getIndex(current.source()) + 1;
      pending = 0;
      break;
    }

    // walk forwards along the chain
    while(true) {
      if (pending != 0) {
        if (role == first || chains.get(position) == LabelHelper.LAST) {
          return true;
        }

        ++position;
        if (trace == 0) {
          pending = 0;
          continue;
        }
      } else if (this.realEdges.get(current.target()) != null) {
        current = current.target().firstOutEdge();
        role = chains.get(position);
        first = LabelHelper.FIRST;
        pending = 1;
        continue;
      }

      return false;
    }
  }

  /**
   * Afterwards the instance no longer holds the graph or any of its maps.
   */
  public void release() {
    this.directions = null;
    this.realEdges = null;
    this.nodeLabels = null;
    this.edgeIndex = null;
    this.graph = null;
  }

  public boolean isFlipped() {
    return this.flipped;
  }

  /**
   * Overrides the true value set by the constructor; groupEdges reads it once for each layer.
   */
  public void setFlipped(boolean flipped) {
    this.flipped = flipped;
  }

  /**
   * Type 7 is treated as type 0; every other type passes through unchanged.
   */
  private static byte normalizeType(LabelFlags flags) {
    byte type;
    return (type = flags.getType()) == 7 ? 0 : type;
  }

  /**
   * Orders type 1 before all other types and type 2 after them, while two other distinct types
   * compare as equal; within one type, side 16 comes first, then side 32, then the rest.
   */
  private static class LabelOrder implements Comparator {
    boolean inverted;

    LabelOrder(boolean inverted) {
      this.inverted = inverted;
    }

    public int compare(Object first, Object second) {
      LabelFlags rightFlags;
      LabelFlags leftFlags;
      // Swapping which label is read as left reverses the order.
      if (this.inverted) {
        rightFlags = ((LabelBox)first).flags();
        leftFlags = ((LabelBox)second).flags();
        if (AbstractLayouter.trace != 0) {
          leftFlags = ((LabelBox)first).flags();
          rightFlags = ((LabelBox)second).flags();
        }
      } else {
        leftFlags = ((LabelBox)first).flags();
        rightFlags = ((LabelBox)second).flags();
      }

      byte leftPosition = leftFlags.getSideOfEdge();
      byte rightPosition = rightFlags.getSideOfEdge();
      byte leftType = leftFlags.getType();
      byte rightType = rightFlags.getType();
      // Example: a type 0 label on side 32 against a type 0 label on side 16 returns 1, so the
      // side 16 label comes first; a type 0 label against a type 4 label returns 0 whatever their
      // sides.
      if (leftType == rightType) {
        if (leftPosition == rightPosition) {
          return 0;
        } else if (leftPosition == 16) {
          return -1;
        } else if (rightPosition == 16) {
          return 1;
        } else if (leftPosition == 32) {
          return -1;
        } else {
          return rightPosition == 32 ? 1 : 0;
        }
      } else if (leftType == 1) {
        return -1;
      } else if (leftType == 2) {
        return 1;
      } else if (rightType == 1) {
        return 1;
      } else {
        return rightType == 2 ? -1 : 0;
      }
    }
  }
}
