/*
 * Builds a layout-side copy of a source graph, taking its structure from a GraphAccess and its
 * geometry from a LayoutDataProvider, so a layouter can change the copy and the result can be
 * written back. The constructor maps the source nodes first and then the source edges. Mapping
 * records lookups both ways: elementMap goes from source object to layout element, and nodeIds and
 * edgeIds go back. Node boxes, edge paths, labels and ports are copied, and each copy is tied to
 * its original so the source graph's data maps, wrapped per key, answer for layout elements.
 * mapAllElements brings the copy back in line with a changed source, and applyLayoutToOriginal
 * writes the copied geometry onto the source objects.
 */
package app.layout;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import app.cursor.AbstractDataReader;
import app.cursor.GraphCopier;
import app.geometry.Label;
import app.geometry.Point2;
import y.graph.DataMap;
import y.graph.DataWriter;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.GraphAccess;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;

/**
 * A layout graph that mirrors the nodes, edges and layout data of a source graph
 * and can write the computed layout back to the source.
 */
public class LayoutMapper extends LayoutGraph {
   /**
    * Layout node to its own MutableBounds copy of the source node's box, filled by mapNode and
    * refreshNode.
    */
   private NodeMap nodeLabelModels;
   /**
    * Layout edge to its own LayoutPath copy of the source edge's path.
    */
   private EdgeSet edgeLabelProperties;
   /**
    * Layout node to its array of label copies (Metrics), in the same order as the source node's
    * label array.
    */
   private NodeMap nodeLabelProperties;
   /**
    * Layout edge to its array of PortData copies, in the same order as the source edge's bend
    * layouts.
    */
   private EdgeSet edgePorts;
   /**
    * Label copy to the layout node that owns it; the inverse of nodeLabelProperties.
    */
   private Map labelToNode = new HashMap();
   /**
    * Port copy to the layout edge that owns it; the inverse of edgePorts.
    */
   private Map portToEdge = new HashMap();
   /**
    * Layout node to the source node object it was created from.
    */
   private NodeMap nodeIds;
   /**
    * Label copy to the source label it was made from; DataWrapper uses it to translate data map
    * lookups.
    */
   private Map originalLabels;
   /**
    * Layout edge to the source edge object it was created from.
    */
   private EdgeSet edgeIds;
   /**
    * Port copy to the source port it was made from.
    */
   private Map originalPorts;
   /**
    * Source node or edge object to its layout element; nodes and edges share this one map.
    */
   private Map elementMap;
   private GraphAccess sourceGraph;
   private LayoutDataProvider dataProvider;
   /**
    * Exact runtime classes of a Graph's own node and edge maps, set in the static block and
    * compared in wrapDataProviders.
    */
   private static final Object nodeImplClass;
   private static final Object edgeImplClass;

   public LayoutMapper(LayoutGraph graph) {
      // The graph supplies both the structure and the geometry, so it is passed as the GraphAccess
      // and as the LayoutDataProvider.
      this(graph, graph);
   }

   public LayoutMapper(GraphAccess g, LayoutDataProvider ldp) {
      this.sourceGraph = g;
      this.dataProvider = ldp;
      this.nodeLabelModels = this.createNodeMap();
      this.nodeLabelProperties = this.createNodeMap();
      this.edgeLabelProperties = this.createEdgeSet();
      this.edgePorts = this.createEdgeSet();
      this.nodeIds = this.createNodeMap();
      this.edgeIds = this.createEdgeSet();
      this.originalPorts = new HashMap();
      this.originalLabels = new HashMap();
      this.elementMap = new HashMap();
      // Nodes must be mapped before edges, because mapEdge finds its end nodes through elementMap.
      this.mapNodes(g);
      this.mapEdges(g);
      this.wrapDataProviders(g);
      // The source's own id map is read before the new readers are registered. Each reader returns
      // the source's id for the element's source object, or the source object itself when the
      // source graph has no such map. Example: a layout node mapped from object A returns
      // origNodeProvider.get(A), or A if there is no provider. A non-node argument, or a node with
      // no nodeIds entry, gives null.
      final DataMap origNodeProvider = g.getDataMap(LayouterKeys.NODE_ID_KEY);
      this.addDataMap(LayouterKeys.NODE_ID_KEY, new AbstractDataReader() {
         public Object get(Object o) {
            if (!(o instanceof Node)) {
               return null;
            } else {
               Object id = LayoutMapper.this.nodeIds.get(o);
               return id == null ? null : (origNodeProvider != null ? origNodeProvider.get(id) : id);
            }
         }
      });
      final DataMap origEdgeProvider = g.getDataMap(LayouterKeys.EDGE_ID_KEY);
      this.addDataMap(LayouterKeys.EDGE_ID_KEY, new AbstractDataReader() {
         public Object get(Object o) {
            if (!(o instanceof Edge)) {
               return null;
            } else {
               Object id = LayoutMapper.this.edgeIds.get(o);
               return id == null ? null : (origEdgeProvider != null ? origEdgeProvider.get(id) : id);
            }
         }
      });
   }

   /**
    * Registers one wrapper per source data map key so that lookups made with layout elements reach
    * the source data. The first matching branch wins: an exact native node-map class, then an
    * exact native edge-map class, then any DataWriter, and otherwise a read-only wrapper.
    * LayoutGraph.earlyExit is read once on entry, and while it is false each labelled block ends
    * at the first wrapper added.
    */
   private void wrapDataProviders(GraphAccess g) {
      boolean earlyExit = LayoutGraph.earlyExit;
      Object[] keys = g.getDataMapKeys();
      int i = 0;

      while(i < keys.length) {
         DataMap dp = g.getDataMap(keys[i]);
         wrap: {
            // Exact class equality is used, not instanceof, so subclasses of the native map
            // classes fall through to the generic wrappers.
            if(dp.getClass() == nodeImplClass) {
               this.addDataMap(keys[i], new NodeDataWrapper((NodeMap)dp));
               if(!earlyExit) {
                  break wrap;
               }
            }

            if(dp.getClass() == edgeImplClass) {
               this.addDataMap(keys[i], new EdgeDataWrapper((EdgeSet)dp));
               if(!earlyExit) {
                  break wrap;
               }
            }

            if(dp instanceof DataWriter) {
               this.addDataMap(keys[i], new WritableDataWrapper(dp));
               if(!earlyExit) {
                  break wrap;
               }
            }

            this.addDataMap(keys[i], new DataWrapper(dp));
         }
         ++i;
         if(earlyExit) {
            break;
         }
      }

   }

   /**
    * Maps the edges in the order the source iterator returns them; the end nodes must already be
    * mapped.
    */
   private void mapEdges(GraphAccess g) {
      boolean earlyExit = LayoutGraph.earlyExit;
      Iterator it = g.edgeObjects();

      while(it.hasNext()) {
         this.mapEdge(it.next());
         if(earlyExit) {
            break;
         }
      }

   }

   /**
    * Creates a layout edge between the layout nodes mapped from the source edge's endpoints. It
    * then records the id links in both directions and stores a MutableLayoutPath built from the
    * source path. Each bend layout is copied into a PortData holding the orientation, a Label
    * around the box and the owner. Each copy is registered in portToEdge and originalPorts, and
    * the copies are stored as an array of the same length as the source array.
    */
   public Edge mapEdge(Object edge) {
      boolean earlyExit = LayoutGraph.earlyExit;
      // If an endpoint has not been mapped, elementMap returns null here, which is why the
      // constructor maps nodes first.
      Edge e = this.createEdge((Node)this.elementMap.get(this.sourceGraph.getSource(edge)), (Node)this.elementMap.get(this.sourceGraph.getTarget(edge)));
      this.edgeIds.set(e, edge);
      this.elementMap.put(edge, e);
      this.edgeLabelProperties.set(e, new MutableLayoutPath(this.dataProvider.getEdgeLayout(edge)));
      PortLayoutSpec[] lps = this.dataProvider.getBendLayouts(edge);
      PortLayoutSpec[] plps = new PortLayoutSpec[lps.length];
      int i = 0;

      while(i < plps.length) {
         PortData pd = new PortData();
         pd.setOrientation(lps[i].getOrientation());
         pd.setGraph(new Label(lps[i].getBox()));
         pd.setOwner(lps[i].getOwner());
         pd.setOwner(lps[i].createPortCalculator());
         plps[i] = pd;
         this.portToEdge.put(plps[i], e);
         this.originalPorts.put(plps[i], lps[i]);
         ++i;
         if(earlyExit) {
            return e;
         }

         if(earlyExit) {
            break;
         }
      }

      this.edgePorts.set(e, plps);
      return e;
   }

   /**
    * Copy factory whose node and edge copies are made through mapNode and mapEdge, so each copied
    * element is registered in this mapper's lookup maps.
    */
   protected GraphCopier.CopyFactory createMapperFactory() {
      return new GraphCopier.CopyFactory() {
         public Node copyNode(Graph graph, Node node) {
            return LayoutMapper.this.mapNode(node);
         }

         public Edge copyEdge(Graph graph, Node source, Node target, Edge edge) {
            return LayoutMapper.this.mapEdge(edge);
         }

         public Graph createGraph() {
            // New graphs made by this factory are mappers over a fresh GraphMappings, which serves
            // as both source and data provider.
            return new LayoutMapper(new GraphMappings());
         }

         public void copyStructure(Graph first, Graph second) {
         }

         public void copyWithMaps(Graph first, Graph second, Map firstMap, Map secondMap) {
         }
      };
   }

   private void mapNodes(GraphAccess g) {
      boolean earlyExit = LayoutGraph.earlyExit;
      Iterator it = g.nodeObjects();

      while(it.hasNext()) {
         this.mapNode(it.next());
         if(earlyExit) {
            break;
         }
      }

   }

   /**
    * Creates a layout node for a source node object and links the two in elementMap and nodeIds.
    * The node gets a BoundsBox built from the source box, and each source label is copied into a
    * Metrics holding a Label around its box, its label model and its owner. Each label copy is
    * registered in labelToNode and originalLabels, so data map lookups and applyLayoutToOriginal
    * can find the source label again.
    */
   public Node mapNode(Object node) {
      boolean earlyExit = LayoutGraph.earlyExit;
      Node n = this.createNode();
      this.elementMap.put(node, n);
      this.nodeIds.set(n, node);
      this.nodeLabelModels.set(n, new BoundsBox(this.dataProvider.getNodeLayout(node)));
      PortSource[] lls = this.dataProvider.getLabelLayouts(node);
      PortSource[] plls = new PortSource[lls.length];
      int i = 0;

      while(i < plls.length) {
         Metrics ll = new Metrics();
         ll.setBox(new Label(lls[i].getBox()));
         ll.setLabelModel(lls[i].getLabelModel());
         ll.setOwner(lls[i].getOwner());
         plls[i] = ll;
         this.labelToNode.put(plls[i], n);
         this.originalLabels.put(plls[i], lls[i]);
         ++i;
         if(earlyExit) {
            return n;
         }

         if(earlyExit) {
            break;
         }
      }

      this.nodeLabelProperties.set(n, plls);
      return n;
   }

   /** Copies the current bounds of the source node to its layout node again. */
   public void refreshNode(Node n) {
      this.nodeLabelModels.set(n, new BoundsBox(this.dataProvider.getNodeLayout(this.getNodeId(n))));
   }

   /** Copies the current path of the source edge to its layout edge again. */
   public void refreshEdge(Edge e) {
      this.edgeLabelProperties.set(e, new MutableLayoutPath(this.dataProvider.getEdgeLayout(this.getEdgeId(e))));
   }

   /**
    * Nodes are synchronised first, so edges mapped afterwards find their end nodes in elementMap.
    */
   public void mapAllElements() {
      this.mapDanglingNodes();
      this.mapDanglingEdges();
   }

   /**
    * Builds the set of known edge ids from the source graph. It then maps every id
    * that has no layout edge, or whose edge is no longer in a graph.
    */
   private void mapDanglingEdges() {
      // Pass one collects the current source edge objects. Pass two removes layout edges whose id
      // is not among them. Pass three maps any source edge that has no layout edge, or whose
      // layout edge no longer belongs to a graph.
      boolean earlyExit = LayoutGraph.earlyExit;
      HashSet mappedRefIds = new HashSet();
      Iterator it = this.sourceGraph.edgeObjects();

      while(true) {
         if(it.hasNext()) {
            mappedRefIds.add(it.next());
            if(earlyExit) {
               break;
            }

            if(!earlyExit) {
               continue;
            }
         }

         EdgeCursor ec = this.edgeCursor();
         HashSet refIds;

         while(true) {
            if(ec.ok()) {
               Edge mref = ec.edge();
               Object id = this.getEdgeId(mref);
               refIds = mappedRefIds;
               if(earlyExit) {
                  break;
               }

               if(!refIds.contains(id)) {
                  this.removeDanglingEdge(mref);
               }

               ec.next();
               if(!earlyExit) {
                  continue;
               }
            }

            refIds = mappedRefIds;
            break;
         }

         it = refIds.iterator();
         break;
      }

      while(it.hasNext()) {
         Object ref = it.next();
         Edge mappedEdge = this.getMappedEdge(ref);
         if(mappedEdge != null && mappedEdge.getGraph() != null) {
            continue;
         }

         this.mapEdge(ref);
         if(earlyExit) {
            break;
         }
      }

   }

   /**
    * Same three passes as mapDanglingEdges, for nodes. Example: the source has nodes {a, b} and
    * the layout graph holds copies of a and c. The copy of c is removed because c is not in the
    * set. a is skipped because its copy is still in a graph, and b is mapped because it has no
    * copy.
    */
   private void mapDanglingNodes() {
      boolean earlyExit = LayoutGraph.earlyExit;
      HashSet mappedRefIds = new HashSet();
      Iterator it = this.sourceGraph.nodeObjects();

      while(true) {
         if(it.hasNext()) {
            mappedRefIds.add(it.next());
            if(earlyExit) {
               break;
            }

            if(!earlyExit) {
               continue;
            }
         }

         NodeCursor nc = this.nodeCursor();
         HashSet refIds;

         while(true) {
            if(nc.ok()) {
               Node mref = nc.node();
               Object id = this.getNodeId(mref);
               refIds = mappedRefIds;
               if(earlyExit) {
                  break;
               }

               if(!refIds.contains(id)) {
                  // removeDanglingNode also drops the elementMap entries of the node's edges, so
                  // mapDanglingEdges treats those edges as unmapped.
                  this.removeDanglingNode(mref);
               }

               nc.next();
               if(!earlyExit) {
                  continue;
               }
            }

            refIds = mappedRefIds;
            break;
         }

         it = refIds.iterator();
         break;
      }

      while(it.hasNext()) {
         Object ref = it.next();
         Node mappedNode = this.getMappedNode(ref);
         // A mapped node whose getGraph() is null was removed from the graph, so the source node
         // is mapped again as a new layout node.
         if(mappedNode != null && mappedNode.getGraph() != null) {
            continue;
         }

         this.mapNode(ref);
         if(earlyExit) {
            break;
         }
      }

   }

   /** Same as {@link #getNodeLabelModel(Node)}: the box of the node. */
   public MutableBounds getNodeLayout(Node n) {
      return this.getNodeLabelModel(n);
   }

   /** The copy factory of this layout graph: {@link #createMapperFactory()}. */
   protected GraphCopier.CopyFactory getLayoutModel() {
      return this.createMapperFactory();
   }

   /**
    * Creates an empty BoundsBox on first access and stores it, so later calls return the same
    * object and changes made by a layouter stay in place.
    */
   public MutableBounds getNodeLabelModel(Node n) {
      MutableBounds rc = (MutableBounds)this.nodeLabelModels.get(n);
      if(rc == null) {
         rc = new BoundsBox();
         this.nodeLabelModels.set(n, rc);
      }

      return rc;
   }

   /**
    * Creates an empty path on first access and stores it, so later reads and applyLayoutToOriginal
    * see the same object.
    */
   public LayoutPath getLabelLayout(Edge edge) {
      LayoutPath rc = (LayoutPath)this.edgeLabelProperties.get(edge);
      if(rc == null) {
         rc = new MutableLayoutPath();
         this.edgeLabelProperties.set(edge, rc);
      }

      return rc;
   }

   /**
    * An edge with no stored labels gets an empty array, which is stored so later calls return the
    * same array.
    */
   public PortSource[] getNodeLabels(Node node) {
      PortSource[] rc = (PortSource[])this.nodeLabelProperties.get(node);
      if(rc == null) {
         rc = new PortSource[0];
         this.nodeLabelProperties.set(node, rc);
      }

      return rc;
   }

   /**
    * An edge with no stored ports gets an empty array, stored the same way as node labels.
    */
   public PortLayoutSpec[] getEdgePorts(Edge edge) {
      PortLayoutSpec[] rc = (PortLayoutSpec[])this.edgePorts.get(edge);
      if(rc == null) {
         rc = new PortLayoutSpec[0];
         this.edgePorts.set(edge, rc);
      }

      return rc;
   }

   /** Same as {@link #getLabelNode(PortSource)}. */
   public Node getOwner(PortSource label) {
      return this.getLabelNode(label);
   }

   /**
    * Returns null for a label that was not created by mapNode.
    */
   public Node getLabelNode(PortSource label) {
      return (Node)this.labelToNode.get(label);
   }

   /** Same as {@link #getEdgePorts(Edge)}. */
   public PortLayoutSpec[] getEdgeLabels(Edge edge) {
      return this.getEdgePorts(edge);
   }

   /** Same as {@link #getPortEdge(PortLayoutSpec)}. */
   public Edge getOwnerEdge(PortLayoutSpec port) {
      return this.getPortEdge(port);
   }

   public Edge getPortEdge(PortLayoutSpec port) {
      // Returns null for a port that was not created by mapEdge.
      return (Edge)this.portToEdge.get(port);
   }

   /**
    * Provider keyed by source objects. Each method translates the source object to its layout
    * element through elementMap and returns this mapper's copy, so a caller sees the layout result
    * in source terms.
    */
   public LayoutDataProvider createDataProvider() {
      return new LayoutDataProvider() {
         public MutableBounds getNodeLayout(Object node) {
            return LayoutMapper.this.getNodeLabelModel((Node)LayoutMapper.this.elementMap.get(node));
         }

         public LayoutPath getEdgeLayout(Object edge) {
            return LayoutMapper.this.getLabelLayout((Edge)LayoutMapper.this.elementMap.get(edge));
         }

         public PortSource[] getLabelLayouts(Object node) {
            return LayoutMapper.this.getNodeLabels((Node)LayoutMapper.this.elementMap.get(node));
         }

         public PortLayoutSpec[] getBendLayouts(Object edge) {
            return LayoutMapper.this.getEdgePorts((Edge)LayoutMapper.this.elementMap.get(edge));
         }

         public Rectangle getBounds() {
            return LayoutMapper.this.getBounds();
         }
      };
   }

   /**
    * Writes the copied geometry onto the source through the data provider. For each layout node it
    * sets the source box's size and then its location, and copies each label's model parameter and
    * box. For each layout edge it copies the path and each port's model parameter and box. Label
    * and port loops run over the source arrays' length, so the copied arrays must be at least as
    * long; mapNode and mapEdge create them with equal length.
    */
   public void applyLayoutToOriginal() {
      boolean earlyExit = LayoutGraph.earlyExit;
      NodeCursor nc = this.nodeCursor();
      LayoutMapper mapper;

      while(true) {
         if(nc.ok()) {
            Node n = nc.node();
            Object id = this.nodeIds.get(n);
            mapper = this;
            if(earlyExit) {
               break;
            }

            MutableBounds model = mapper.getNodeLabelModel(n);
            if(model != null) {
               MutableBounds rmb = this.dataProvider.getNodeLayout(id);
               rmb.setSize(model.getWidth(), model.getHeight());
               rmb.setLocation(model.getX(), model.getY());
            }

            PortSource[] lls = this.getNodeLabels(n);
            nodeLabels: {
               if(lls != null) {
                  PortSource[] rlls = this.dataProvider.getLabelLayouts(id);
                  int i = 0;

                  do {
                     if(i >= rlls.length) {
                        break;
                     }

                     rlls[i].setModelParameter(lls[i].getModelParameter());
                     rlls[i].setGraph(new Label(lls[i].getBox()));
                     ++i;
                     if(earlyExit) {
                        break nodeLabels;
                     }
                  } while(!earlyExit);
               }

               // The cursor moves on inside the labelled block, after the label copy.
               nc.next();
            }

            if(!earlyExit) {
               continue;
            }
         }

         mapper = this;
         break;
      }

      EdgeCursor ec = mapper.edgeCursor();

      edges:
      while(ec.ok()) {
         Edge p = ec.edge();
         Object id = this.edgeIds.get(p);
         LayoutPath path = this.getLabelLayout(p);
         points: {
            if(path != null) {
               LayoutPath rpath = this.dataProvider.getEdgeLayout(id);
               // The end points are copied before the inner points, whichever branch follows.
               rpath.setFirstPoint(path.getFirstPoint());
               rpath.setLastPoint(path.getLastPoint());
               // Example: the copy has 3 inner points and the source path has 1, so the source is
               // reset and refilled with the 3 points, and break points skips the in-place update
               // below. With equal counts each point is overwritten by index.
               if(rpath.getPointCount() != path.getPointCount()) {
                  // point counts differ: rebuild the point list instead of updating it
                  rpath.reset();
                  int i = 0;

                  do {
                     if(i >= path.getPointCount()) {
                        break points;
                     }

                     Point2 p1 = path.getPoint(i);
                     rpath.addPoint(p1);
                     ++i;
                     if(earlyExit) {
                        continue edges;
                     }
                  } while(!earlyExit);
               }

               int i = 0;

               do {
                  if(i >= path.getPointCount()) {
                     break;
                  }

                  Point2 point = path.getPoint(i);
                  rpath.setPoint(i, point.getX(), point.getY());
                  ++i;
                  if(earlyExit) {
                     continue edges;
                  }
               } while(!earlyExit);
            }
         }

         PortLayoutSpec[] plss = this.getEdgePorts(p);
         ports: {
            if(plss != null) {
               PortLayoutSpec[] rplss = this.dataProvider.getBendLayouts(id);
               int i1 = 0;

               do {
                  if(i1 >= rplss.length) {
                     break;
                  }

                  // Ports are paired by index: source port i takes the model parameter and box of
                  // copy i.
                  rplss[i1].setModelParameter(plss[i1].getModelParameter());
                  rplss[i1].setGraph(new Label(plss[i1].getBox()));
                  ++i1;
                  if(earlyExit) {
                     break ports;
                  }
               } while(!earlyExit);
            }

            ec.next();
         }

         if(earlyExit) {
            break;
         }
      }

   }

   /** Removes a layout node whose source node is gone, with its edges. */
   protected void removeDanglingNode(Node n) {
      // The edges' elementMap entries are cleared before removeNode runs, while the node's edges
      // can still be reached through n.edges().
      this.elementMap.remove(this.nodeIds.get(n));
      for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
         this.elementMap.remove(this.edgeIds.get(ec.edge()));
      }
      this.removeNode(n);
   }

   /** Removes a layout edge whose source edge is gone. */
   protected void removeDanglingEdge(Edge e) {
      this.elementMap.remove(this.edgeIds.get(e));
      this.removeEdge(e);
   }

   public Object getNodeId(Node n) {
      return this.nodeIds.get(n);
   }

   public Object getEdgeId(Edge e) {
      return this.edgeIds.get(e);
   }

   public Node getMappedNode(Object o) {
      return (Node)this.elementMap.get(o);
   }

   public Edge getMappedEdge(Object o) {
      return (Edge)this.elementMap.get(o);
   }

   public GraphAccess getSourceGraph() {
      return this.sourceGraph;
   }

   public LayoutDataProvider getDataProvider() {
      return this.dataProvider;
   }

   // records the runtime classes of a graph's own node and edge maps
   static {
      // A throwaway Graph yields one node map and one edge set only so their classes can be
      // recorded; both are disposed right after.
      Graph g = new Graph();
      NodeMap nm = g.createNodeMap();
      nodeImplClass = nm.getClass();
      g.disposeNodeMap(nm);
      EdgeSet es = g.createEdgeSet();
      edgeImplClass = es.getClass();
      g.disposeEdgeSet(es);
   }

   /**
    * Translates only edges: a layout edge resolves to its source edge, and any other key resolves
    * to null, so reads give the defaults and writes are ignored.
    */
   class EdgeDataWrapper extends WritableDataWrapper {
      EdgeDataWrapper(EdgeSet wrapped) {
         super(wrapped);
      }

      Object resolveElement(Object element) {
         return element instanceof Edge?LayoutMapper.this.edgeIds.get(element):null;
      }
   }

   /**
    * Translates only nodes to their source node; any other key resolves to null.
    */
   class NodeDataWrapper extends WritableDataWrapper {
      NodeDataWrapper(NodeMap wrapped) {
         super(wrapped);
      }

      Object resolveElement(Object element) {
         return element instanceof Node?LayoutMapper.this.nodeIds.get(element):null;
      }
   }

   /**
    * Write counterpart of DataWrapper. Each setter translates the key with resolveElement and
    * forwards to the wrapped map, and silently drops the write when the key resolves to null. The
    * wrapped map must implement DataWriter, or the cast in the constructor fails.
    */
   class WritableDataWrapper extends DataWrapper implements DataWriter {
      DataWriter writableDelegate;

      WritableDataWrapper(DataMap wrapped) {
         super(wrapped);
         this.writableDelegate = (DataWriter)wrapped;
      }

      public void set(Object element, Object value) {
         Object el = this.resolveElement(element);
         if(el != null) {
            this.writableDelegate.set(el, value);
         }

      }

      public void setInt(Object key, int value) {
         Object el = this.resolveElement(key);
         if(el != null) {
            this.writableDelegate.setInt(el, value);
         }

      }

      public void setDouble(Object key, double value) {
         Object el = this.resolveElement(key);
         if(el != null) {
            this.writableDelegate.setDouble(el, value);
         }

      }

      public void setBool(Object key, boolean value) {
         Object el = this.resolveElement(key);
         if(el != null) {
            this.writableDelegate.setBool(el, value);
         }

      }
   }

   /**
    * Read-only view of a source data map that translates each key before delegating. When a key
    * resolves to null, get returns null, getInt 0, getDouble 0.0 and getBool false.
    */
   class DataWrapper implements DataMap {
      DataMap delegate;

      DataWrapper(DataMap wrappee) {
         this.delegate = wrappee;
      }

      public Object get(Object key) {
         Object el = this.resolveElement(key);
         return el != null?this.delegate.get(el):null;
      }

      public int getInt(Object key) {
         Object el = this.resolveElement(key);
         return el != null?this.delegate.getInt(el):0;
      }

      public double getDouble(Object key) {
         Object el = this.resolveElement(key);
         return el != null?this.delegate.getDouble(el):0.0D;
      }

      public boolean getBool(Object key) {
         Object el = this.resolveElement(key);
         return el != null?this.delegate.getBool(el):false;
      }

      Object resolveElement(Object element) {
         // Layout nodes and edges map to their source objects, and label and port copies map to
         // their originals. Any other key, such as a source object, is passed through unchanged.
         return element instanceof Node?LayoutMapper.this.nodeIds.get(element):(element instanceof Edge?LayoutMapper.this.edgeIds.get(element):(element instanceof PortSource?LayoutMapper.this.originalLabels.get(element):(element instanceof PortLayoutSpec?LayoutMapper.this.originalPorts.get(element):element)));
      }
   }
}
