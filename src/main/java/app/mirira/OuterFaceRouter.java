package app.mirira;

import java.util.ArrayList;
import java.util.List;

import app.cursor.AbstractDataReader;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import graph.cursor.Bend;
import graph.cursor.EmbeddedGraph;
import graph.cursor.KeyCursor;
import graph.cursor.PropertyMap;

/**
 * Builds an auxiliary graph of the outer faces: two node lists represent the
 * left and right outer faces, and every other bend of the core gets its own
 * list of nodes.
 */
public class OuterFaceRouter extends EmbeddedGraph {
	
   /**
    * Weight for outer face edges crossing a preferred edge. It is ten times the default crossing
    * weight of 10 and a hundred times the weight of a selected edge.
    */
   public static final double PREFERRED_WEIGHT = 100.0;
   
   // some auxiliary map mapping nodes to integer levels
   private NodeMap nodeLevel;
   
   private EmbeddedGraph core;
   private Graph graph;
   
   // map to store the weights of the edges of the outer face graph
   private EdgeSet weights;
   
   // property maps storing a node list, a rank and an anchor for each bend
   private PropertyMap faceLists, nodeRank, nodeAnchor;
   
   // mapping of the edges on the outer face right to the core edges 
   private EdgeSet mirrorEdges;
   
   private List leftOuter;
   private List rightOuter;
   private final NodeMap labels;
   
   private PortAssigner sideSelector;
   
   // edges whose outer face edges get PREFERRED_WEIGHT
   private EdgeSet preferredEdges = null;
   
   // edges whose outer face edges get weight 1
   private EdgeSet selectedEdges = null;
   
   protected int maxLevel = 0;
   
   /** 
    * Constructs a new instance of this class initialized with the graph 
    * representing the core of the original graph.
    * Dispose this instance before disposing the core.
    * @param core The core 
    * embedded graph representing the routing restrictions for this instance.
    * @param sideSelector The port assigner determining the sides of the edges.
    * @see #dispose()
    */
   public OuterFaceRouter(final EmbeddedGraph core, final PortAssigner sideSelector) {
      // The outer face graph is a new graph of this instance, separate from the core's graph.
      super(new Graph()); 
      this.core = core;
      graph = this.core.getGraph();
      this.sideSelector = sideSelector;
   	
      //initialize map storing the levels of the nodes
      nodeLevel = graph.createNodeMap();
      //initialize lists for the outerRing
      leftOuter = new ArrayList();
      rightOuter = new ArrayList();
      //initialize map storing the labels of the nodes on the outer Ring
      labels = super.getGraph().createNodeMap();
      //map to assign weights to the edges of the outer face graph
      weights = super.getGraph().createEdgeMap();
      //map to assign node lists to each bend
      faceLists = this.core.createPropertyMap(); 
      // These maps live on the core, so dispose() must run before the core is disposed.
      nodeAnchor = this.core.createPropertyMap();
      //map mapping edges on the outer face to edges belonging to the core
      mirrorEdges = super.getGraph().createEdgeMap();
   }
   
   public void setPreferredEdges(EdgeSet e) {
      preferredEdges = e;
   }
   
   public void setSelectedEdges(EdgeSet e) {
      selectedEdges = e;
   }
   
   public void route(Edge edge, final EdgeList list) {
      // The flag is read once per call, so a change during routing is not seen here.
      boolean aborted = PortAssigner.aborted;
      // simultaneous Edge routing and building of the outer graph
      final Graph outerFaceGraph = super.getGraph();
      leftOuter.clear();
      rightOuter.clear();

      //at first hide the edges to route
      list.add(edge);
      // The edge to route and the edges in the list are hidden so that the levels are computed
      // without them. They are restored right after.
      EdgeCursor hideCursor = list.cursor();
      while(true) {
         if(hideCursor.valid()) {
            graph.hideEdge(hideCursor.edge());
            hideCursor.next();
            if(aborted) {
               break;
            }
            continue;
         }
         //step 1
         maxLevel = assignLevels(nodeLevel);
         break;
      }

      //step 2
      //restore the hidden edges
      EdgeCursor restoreCursor = list.cursor();
      while(true) {
         if(restoreCursor.valid()) {
            graph.restoreEdge(restoreCursor.edge());
            restoreCursor.next();
            if(aborted) {
               break;
            }
            continue;
         }
         //initialize property map
         if(nodeRank != null) {
            core.removePropertyMap(nodeRank);
         }
         nodeRank = core.createPropertyMap();
         break;
      }

      // create the node lists of the bends and of the outer faces
      KeyCursor keys = core.keyCursor();
      Bend bnd = null;
      boolean connectFaces;
      while(true) {
         if(!keys.valid()) {
            keys = core.keyCursor();
            connectFaces = false;
            break;
         }
         bnd = keys.currentKey();
         // A bend with no edges keeps Integer.MAX_VALUE here, so it gets an empty ring.
         int minLevel = Integer.MAX_VALUE;
         int maxRingLevel = 0;
         if(aborted) {
            connectFaces = true;
            break;
         }
         EdgeCursor edgeCursor = bnd.edges();
         while(true) {
            if(edgeCursor.valid()) {
               Edge curEdge = edgeCursor.edge();
               Node source = curEdge.source();
               Node target = curEdge.target();
               minLevel = Math.min(minLevel, getLevel(source));
               // The minimum is taken over source levels and the maximum over target levels.
               maxRingLevel = Math.max(maxRingLevel, getLevel(target));
               edgeCursor.next();
               if(aborted) {
                  break;
               }
               continue;
            }
            // The rank is the level of the first ring node. It is later subtracted to turn a level
            // into a list index.
            nodeRank.setInt(bnd, minLevel);
            break;
         }
         createLists: {
            // The last bend gets no ring of its own. It builds the left and right outer face lists
            // instead, so both lists always have the same length.
            if(bnd == core.lastBend()) {
               // Create the segments for the outer faces
               for(int i = 0; i < (maxRingLevel-minLevel); i++) {
                  Node outer1 = outerFaceGraph.createNode();
                  leftOuter.add(outer1);
                  labels.set(outer1, "LO" + (minLevel+i));
                  Node outer2 = outerFaceGraph.createNode();
                  rightOuter.add(outer2);
                  labels.set(outer2, "RO" + (minLevel+i));
                  if(aborted) {
                     break createLists;
                  }
               }
            } else {
               // Construct the rings
               List ring = new ArrayList(Math.max(0, maxRingLevel-minLevel));
               // Node i has level minLevel+i. For example, minLevel 2 and maxRingLevel 5 give
               // three nodes at levels 2, 3 and 4.
               for(int i = 0; i < (maxRingLevel-minLevel); i++) {
                  Node outer = outerFaceGraph.createNode();
                  labels.setInt(outer, minLevel+i);
                  ring.add(outer);
                  if(aborted) {
                     break createLists;
                  }
               }
               setFaceList(bnd, ring);
            }
            keys.next();
         }
         if(aborted) {
            keys = core.keyCursor();
            connectFaces = false;
            break;
         }
      }

      // connect the nodes of each ring with edges of weight 0
      int start;
      // This alternates between fetching a bend (connectFaces false) and connecting its ring
      // (connectFaces true) until the cursor runs out.
      while(true) {
         if(connectFaces) {
            // The last bend has no face list, so its ring step is skipped.
            start = bnd.equals(core.lastBend()) ? 1 : 0;
            if(aborted) {
               break;
            }
            connect: {
               if(start == 0) {
                  List cycle = getFaceList(bnd);
                  // Ring nodes are chained, not closed: n nodes give n-1 edges of weight 0, so
                  // moving along a ring costs nothing.
                  for(int i = 1; i < cycle.size(); i++) {
                     setWeight(outerFaceGraph.createEdge((Node)cycle.get(i-1),(Node)cycle.get(i)), 0);
                     if(aborted) {
                        break connect;
                     }
                  }
               }
               keys.next();
            }
            if(!aborted) {
               connectFaces = false;
               continue;
            }
         } else if(keys.valid()) {
            bnd = keys.currentKey();
            connectFaces = true;
            continue;
         }
         // After a normal exit, start is 1, so the outer chains begin at the pair (0, 1).
         start = 1;
         break;
      }

      //construct the edges of the outer faces (weight = 0)
      //leftOuter
      int i = start;
      while(true) {
         if(i < leftOuter.size()) {
            setWeight(outerFaceGraph.createEdge((Node)leftOuter.get(i-1),(Node)leftOuter.get(i)), 0);
            i++;
            if(aborted) {
               break;
            }
            continue;
         }
         i = 1;
         break;
      }
      //rightOuter
      while(i < rightOuter.size()) {
         Edge outerEdge = outerFaceGraph.createEdge((Node)rightOuter.get(i-1),(Node)rightOuter.get(i));
         if(aborted) {
            break;
         }
         setWeight(outerEdge, 0);
         i++;
      }

      // set the weights for the edges on the real faces
      EdgeCursor outerCursor = graph.edgeCursor();
      // Each core edge gets one crossing edge per level it spans, joining the rings on its two
      // sides.
      while(outerCursor.valid()) {
         Edge e = outerCursor.edge();
         Edge opposite = core.opposite(outerCursor.current());
         Bend b1 = core.bend(e);
         Bend b2 = core.bend(opposite);
         //get NodeList forming the core of the rings dependant on the edge
         List sideList1 = getSideList(e);
         List sideList2 = getSideList(opposite);
         if(aborted) {
            return;
         }
         if(sideList1 == null) sideList1 = leftOuter;
         if(sideList2 == null) sideList2 = rightOuter;
         //index of the first outer Node
         int nodeLevel1 = nodeRank.getInt(b1);
         //index of the second outer Node
         int nodeLevel2 = nodeRank.getInt(b2);
         //get level
         int level = Math.min(this.nodeLevel.getInt(e.source()), this.nodeLevel.getInt(e.target()));
         //get supLevel
         int supLevel = Math.max(this.nodeLevel.getInt(e.source()), this.nodeLevel.getInt(e.target()));

         // An edge whose endpoints share a level spans no level and adds no crossing edge.
         for(int pos = level; pos < supLevel; pos++) {
            // The level is shifted by the rank to give a list index. For example, rank 2 and pos 3
            // give index 1. The rank must not exceed the lower level of the edge.
            Node outer1 = (Node)sideList1.get(pos-nodeLevel1);
            Node outer2 = (Node)sideList2.get(pos-nodeLevel2);
            Edge outerEdge = outerFaceGraph.createEdge(outer1, outer2);
            if(aborted) {
               finish();
               list.remove(edge);
               return;
            }
            assignWeight: {
               // Selected edges take priority and weigh 1. Only e itself is checked, while
               // preferred edges match either direction.
               if(selectedEdges != null && selectedEdges.contains(e)) {
                  setWeight(outerEdge, 1);
                  if(!aborted) {
                     break assignWeight;
                  }
               }
               if(preferredEdges != null && (preferredEdges.contains(e) || preferredEdges.contains(opposite))) {
                  setWeight(outerEdge, PREFERRED_WEIGHT);
                  if(aborted) {
                     setWeight(outerEdge, 10);
                  }
               } else {
                  setWeight(outerEdge, 10);
               }
            }
            // save the mirror edge
            setMirrorEdge(outerEdge, e);
            if(aborted) {
               break;
            }
         }
         outerCursor.next();
         if(aborted) {
            break;
         }
      }
      // finished modifying the core
      core.finish();
      //delete edge from the list
      list.remove(edge);
   }
	
   protected void putAnchor(Bend b, Node v) {
      nodeAnchor.set(b,v); 
   }
	
   protected Node getAnchor(Bend b) {
      return (Node)nodeAnchor.get(b);
   }
	
   protected Edge getMirrorEdge(Edge e) {
      return (Edge)mirrorEdges.get(e);
   }
	
   /**
    * sets the mapping mirror with edge
    */
   protected void setMirrorEdge(Edge mirror, Edge edge) {
      mirrorEdges.set(mirror, edge);
   }
	
   /**
    * This overwrites the weight of every edge in the outer face graph, including the 0 weights of
    * the ring chains.
    */
   public void fillWeights(double weight) {
      boolean aborted = PortAssigner.aborted;
      EdgeCursor ed = getGraph().edgeCursor();
      while (true) {
         if (!ed.valid()) {
            break;
         }
         weights.setDouble(ed.current(), weight);
         ed.next();
         if (aborted) {
            break;
         }
      }
   }
	
   protected EdgeSet getWeights() {
      return weights;
   }
	
   protected double getWeight(Edge e) {
      return weights.getDouble(e);
   }
	
   protected void setWeight(Edge e, double d) {
      weights.setDouble(e,d);
   }
	
   protected void setLabel(Node n, Object label) {
      labels.set(n,label);
   }
   
   protected Object getLabel(Node n) {
      return labels.get(n);
   }
   
   protected int getRank(Bend b) {
      return nodeRank.getInt(b);
   }
   
   protected int getLevel(Node v) {
      return nodeLevel.getInt(v);
   }
   
   private List getFaceList(Bend b) {
      return ((List)faceLists.get(b));
   }
      
   private void setFaceList(Bend b, List l) {
      faceLists.set(b,l);
   }
   
   /**
    * Returns the node list of the bend of e; if there is none, one of the
    * outer face lists is chosen depending on the side of e.
    */
   protected List getSideList(Edge e) {
      // getSideList reads PortAssigner.aborted directly, not a copy taken at the start.
      List result = getFaceList(core.bend(e));
      if (result == null) {
         // Side 1 selects the left outer face; any other side selects the right one.
         if (sideSelector.getEdgeSide(e) == 1) {
            result = leftOuter;
            if (!PortAssigner.aborted) {
               return result;
            }
         }
         result = rightOuter;
      }
      return result;
   }
   	
   protected List getLeftOuter() {
      return leftOuter;
   }
   
   protected List getRightOuter() {
      return rightOuter;
   }
   
   protected boolean isOuterFace(List list) {
      // The lists are compared by identity.
      return list == leftOuter || list == rightOuter;
   }
   
   protected List getOppositeFace(List list) {
      if (list.equals(leftOuter)) {
         return rightOuter;
      }
      if (list.equals(rightOuter)) {
         return leftOuter;
      }
      // Only the two outer face lists have an opposite.
      throw new RuntimeException("given vector equals neither the left nor the right " +
                                 "outer face vector!");
   }
   
   //helper method for step 1
   /** 
    * Assigns every node reachable through the filtered edges a level one above
    * the highest level among its neighbors and returns the highest assigned level.
    */
   int assignLevels(NodeMap levels) {
      boolean aborted = PortAssigner.aborted;
      AbstractDataReader filter = new AbstractDataReader() {
         public boolean getBool(Object o) {
            // Only edges with side 1 are followed when collecting the reachable nodes.
            return sideSelector.getEdgeSide((Edge)o) == 1;
         }
      };
      	
      //get nodelist with all connected Nodes
      NodeList reachable = Reachability.collectReachable(graph, filter);
      int result = 0;
		
      //init levels
      NodeCursor nc = reachable.nodeCursor();
      while(true) {
         if(nc.valid()) {
            // Every reachable node starts at -1, so neighbors not yet visited add nothing to the
            // maximum.
            levels.setInt(nc.node(),-1);
            nc.next();
            if(aborted) {
               break;
            }
            continue;
         }
         nc = reachable.nodeCursor();
         break;
      }
      // Levels depend on the cursor order. For a chain a-b-c visited in that order, the levels are
      // 0, 1 and 2.
      while(nc.valid()) {
         Node v = nc.node();
         int counterLevel = -1;
         if(aborted) {
            // On abort, -1 is returned instead of a level.
            return counterLevel;
         }
         //get the greatest numbered level of an adjacent node
         NodeCursor neighbours = v.neighbors();
         while(true) {
            if(neighbours.valid()) {
               counterLevel = Math.max(counterLevel,levels.getInt(neighbours.node()));
               neighbours.next();
               if(aborted) {
                  break;
               }
               continue;
            }
            //assign level to the node
            levels.setInt(v,counterLevel+1);
            //update the counter, so we know the number of the levels
            result = Math.max(result, counterLevel+1);
            nc.next();
            break;
         }
         if(aborted) {
            break;
         }
      }
      return result;
   }
   
   public void dispose() {
      Graph go = super.getGraph();
      (this.graph).disposeNodeMap(nodeLevel);
      go.disposeEdgeMap(weights);
      // Maps created on the core are removed from it, so the core must still exist at this point.
      core.removePropertyMap(faceLists);
      core.removePropertyMap(nodeRank);
      core.removePropertyMap(nodeAnchor);
      go.disposeEdgeMap(mirrorEdges);
      super.dispose();
   }
}
