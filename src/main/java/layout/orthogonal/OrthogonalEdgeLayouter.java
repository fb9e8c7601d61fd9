package layout.orthogonal;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

import app.cursor.GraphEditor;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import app.layout.AbstractLayoutStage;
import app.layout.ChainedLayouter;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.MutableBounds;

/**
 * Layout stage that restricts the nested OrthogonalEdgeRouter to the
 * area around the selected nodes or edges.
 */
public class OrthogonalEdgeLayouter extends AbstractLayoutStage
{

    /**
     * Threshold on nodes plus edges: smaller graphs go whole to the core layouter.
     */
    private int spacing = 200;

    /**
     * Creates a new OrthogonalEdgeLayouter object
     *
     * @param layouter the layouter to invoke to do the 'core layout'.
     */
    public OrthogonalEdgeLayouter(LayouterKeys layouter)
    {
	addChild(layouter);
    }


    public boolean canLayout(LayoutGraph graph)
    {
	return getChild().canLayout(graph);
    }


    /**
     * Restricts the routing to the area around the selection: elements
     * outside that area are hidden, four nodes frame the area, and the
     * core layouter runs on what is left. Afterwards the frame nodes are
     * removed and the hidden elements restored.
     */
    public void doLayout(LayoutGraph graph)
    {
        boolean b = OrthogonalEdgeRouter.useAltBranch;
        
        OrthogonalEdgeRouter router = getOrthogonalRouter();
        // Fail before changing the graph, because the selection mode, keys and margin all come
        // from the router.
        if (router == null) {
	    throw new IllegalStateException("No OrthogonalEdgeRouter in coreLayouter");
        }


        // No selection mode, or a small graph: route everything unrestricted.
        if (!shouldRouteOrthogonally(graph, router))
        {
            getChild().doLayout(graph);
            return;
        }


	// A node may be added more than once, e.g. a neighbour of two selected nodes.
	NodeList selection = new NodeList();

        // add selected nodes
	if (router.getSelectionMode () == 4) {
	    DataMap nodeSelection = graph.getDataMap(router.getSelectedNodesKey());
            if (nodeSelection != null) {
                NodeCursor nc = graph.nodes ();
                while (nc.valid ()) {
                    if (nodeSelection.getBool (nc.node ()) == true) {
                        selection.add (nc.node ());
                        
                        // add neighbours of selected nodes, too
                        NodeCursor nnc = nc.node().neighbors();
                        while (nnc.valid()) {
                            selection.add(nnc.node());
                            nnc.next();
                            if (b) break;

                        }
                    }
                    nc.next ();
                    if (b) break;

                }
            }
        }
        // add incident nodes of selected edges
        if (router.getSelectionMode () == 2) {
	    DataMap edgeSelection = graph.getDataMap(router.getSelectedEdgesKey());
            if (edgeSelection != null) {
                
                EdgeCursor ec = graph.edges ();
                while (ec.valid ()) {
                    if (edgeSelection.getBool (ec.edge ()) == true) {
                        selection.add (ec.edge ().source ());
                        selection.add (ec.edge ().target ());
                    }
                    ec.next ();
                    if (b) break;

                }
            }
        }

	// query bounds of selection
	Rectangle2D selectionBounds = EdgeRouteUtils.nodesBounds (graph, selection.cursor ());
	// frame width: five times the router's margin, at least 50
	double frameAdd = Math.max (5 * router.getMargin (), 50);
	// add frame
	selectionBounds.setFrame (selectionBounds.getX () - frameAdd,
				  selectionBounds.getY () - frameAdd,
				  selectionBounds.getWidth () + 2 * frameAdd,
				  selectionBounds.getHeight () + 2 * frameAdd);
	
        
	// The bounds have grown by frameAdd on every side; e.g. margin 4 gives 50, so a 100x60
	// selection becomes 200x160. The editor records what is hidden so restore can bring it back.
	GraphEditor ce = new GraphEditor (graph);
        
	// hide edges and nodes outside the bounds
	Set remainingNodes = new HashSet();
	// An edge whose route touches the area is kept along with both its ends, even if they lie
	// outside it. Every other edge is hidden.
	EdgeCursor edges = graph.edges ();
        while (edges.valid()) {
            Edge cur = edges.edge ();
            if (b) break;
            if (EdgeRouteUtils.intersectsRoute (graph, cur, selectionBounds)) {                        
                remainingNodes.add(cur.source());
                remainingNodes.add(cur.target());
                if (b)
                    ce.hideEdge(cur);
            }
            else
                ce.hideEdge (cur);                                
            edges.next();
            if (b) break;        
        }
        
        NodeCursor nodes = graph.nodes();                
        while (nodes.valid()) {
            Node cur = nodes.node ();
            if (b) break;
            // A node is kept if its bounds touch the area or it ends a kept edge.
            MutableBounds thisBounds = graph.getNodeBounds(cur);                
            if (!selectionBounds.intersects(thisBounds.getX(), thisBounds.getY(), thisBounds.getWidth(), thisBounds.getHeight()))
                if (!remainingNodes.contains(cur))
                    ce.hideNode(cur);
            nodes.next();
            if (b) break;            
        }
        
	// create 4 units around the bounds
	Node unit1 = graph.createNode ();
	// Four bars, each 10 thick, frame the area from outside: unit1 left, unit2 right, unit3 top,
	// unit4 bottom. The extra 20 of length makes them meet at the corners; e.g. height 160 gives
	// side bars 180 tall.
	graph.setSize (unit1, 10, 20 + selectionBounds.getHeight ());
	graph.setNodeLocation (unit1, selectionBounds.getX () - 10, selectionBounds.getY () - 10);

	Node unit2 = graph.createNode ();
	graph.setSize (unit2, 10, 20 + selectionBounds.getHeight ());
	graph.setNodeLocation (unit2, selectionBounds.getX () + selectionBounds.getWidth (), selectionBounds.getY () - 10);

	Node unit3 = graph.createNode ();
	graph.setSize (unit3, 20 + selectionBounds.getWidth (), 10);
	graph.setNodeLocation (unit3, selectionBounds.getX () - 10, selectionBounds.getY () - 10);

	Node unit4 = graph.createNode ();
	graph.setSize (unit4, 20 + selectionBounds.getWidth (), 10);
	graph.setNodeLocation (unit4, selectionBounds.getX () - 10, selectionBounds.getY () + selectionBounds.getHeight ());
        
	// The core layouter sees only the kept elements plus the four frame nodes.
	getChild().doLayout(graph);

	// The frame nodes were created on the graph rather than hidden by the editor, so they are
	// removed here; restore then brings back the hidden elements.
	graph.removeNode (unit1);
	graph.removeNode (unit2);
	graph.removeNode (unit3);
	graph.removeNode (unit4);
	ce.restore ();
        

    }


    public void setSpacing(int spacing)
    {
        this.spacing = spacing;
    }

    public int getSpacing()
    {
        return spacing;
    }



    /**
     * Search the corelayouter for the OrthogonalEdgeRouter Stage.
     *
     * @return OrthogonalEdgeRouter if found, null otherwise
     */
    OrthogonalEdgeRouter getOrthogonalRouter() {

	// Only ChainedLayouter links are followed, so the router is found only if it is itself chained
	// and reachable through such links.
	LayouterKeys l = getChild();
        boolean b = OrthogonalEdgeRouter.useAltBranch;

	while (l instanceof ChainedLayouter) {
	    if (l instanceof OrthogonalEdgeRouter) {
		return (OrthogonalEdgeRouter) l;
	    } else {
		l = ((ChainedLayouter) l).getChild();
                if (b) break;

            }
	}
        
	return null;
    }




    /**
     * Decides whether the routing is restricted to the area around
     * the selection.
     *
     * @return <code>true</code> if the restricted routing is used,
     *         <code>false</code> if the core layouter gets the whole graph
     */
    boolean shouldRouteOrthogonally(LayoutGraph graph, OrthogonalEdgeRouter router) {


	if (router.getSelectionMode () == 0)
        {
            return false;
        }

        // E.g. 120 nodes and 70 edges give 190, below the default 200, so the whole graph is
        // routed.
        if ((graph.getNodeCount() + graph.getEdgeCount()) < getSpacing())
        {
            return false;
        }


        return true;
    }




}
