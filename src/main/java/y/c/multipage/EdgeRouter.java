package y.c.multipage;

import y.graph.Config;
import y.graph.Edge;
import y.graph.Node;
import app.geometry.Label;
import app.geometry.Insets;
import app.geometry.NodeSize;
import app.geometry.Rectangle2;
import app.layout.LabelModel;
import app.layout.LayoutGraph;
import app.layout.Metrics;
import app.layout.MutableBounds;
import app.layout.PortSource;

public class EdgeRouter implements EdgeBuilder {

    /**
     * Dummy, bend and port nodes all start at 40x30. Other types get a fresh 30x30 size from
     * labelSize().
     */
    private static final NodeSize dummyNodeSize = new NodeSize(40.0, 30.0);
    private static final NodeSize bendSize = new NodeSize(40.0, 30.0);
    private static final NodeSize portSize = new NodeSize(40.0, 30.0);
    /**
     * Added around the largest label; for example, a 100x20 label needs at least 110x30.
     */
    private static final Insets padding= new Insets(5.0, 5.0, 5.0, 5.0);

    /**
     * Creates an edge in the graph given by <code>router</code>
     * from <code>src</code> to <code>trg</code>, or the other way round
     * if <code>sourceIsSrc</code> is false, and copies the bends of the
     * edge for <code>dummy</code>.
     */
    public Edge connect(OrthogonalEdgeRouter router, Node src, Node trg, Object dummy, boolean sourceIsSrc) {
	// Bends always come from the edge for dummy, whichever direction is created.
	final Edge result= sourceIsSrc
	    ? router.createEdge(src, trg, dummy)
	    : router.createEdge(trg, src, dummy);
	MultiPageLayouter.copyEdgeBends(router.edgeFor(dummy), result, router);
	return result;
    }


    /**
     * The path argument is not used; the node has no owner and takes the DUMMY size before the
     * labels of dummy's node are placed on it.
     */
    public Node createNodeFromPath(OrthogonalEdgeRouter router, Config path, Object dummy) {
	final Node result= router.createNode(null);
	router.getSizes().setSizeFrom(result, labelSize(router, dummy, NodeInfo.DUMMY));
	placeLabels(router.nodeFor(dummy), result, router, true);
	return result;
    }

    /**
     * Creates a node used to terminate an edge segment.
     */    
    public Node createEndNode(OrthogonalEdgeRouter router, Object dummy) {
	// No labels are placed, so it keeps the fixed BEND size.
	final Node result= router.createNode(null);
	router.getSizes().setSizeFrom(result, labelSize(router, dummy, NodeInfo.BEND));
	return result;
    }

    /**
     * Creates a node for <code>dummy</code> and places its labels.
     */
    public Node createNode(OrthogonalEdgeRouter router, Object dummy) {
	final Node result= router.createNode(dummy);
	router.getSizes().setSizeFrom(result, labelSize(router, dummy, NodeInfo.PORT));
	placeLabels(router.nodeFor(dummy), result, router, true);
	return result;
    }

    /**
     * Creates an edge between <code>src</code> and <code>trg</code>,
     * reversed if the node found for <code>dummy</code> has edges.
     */
    public Edge connectOriented(OrthogonalEdgeRouter router, Node src, Node trg, Object dummy) {
        // An existing node is preferred. Any incident edge makes the new edge run trg to src. No
        // bends are copied.
        Node chosenOrig= router.findNode(dummy);
        if (chosenOrig == null)
            chosenOrig= router.nodeFor(dummy);
        return chosenOrig.degree() > 0 ? router.createEdge(trg, src, null) : router.createEdge(src, trg, null);
    }

    /**
     * Creates an edge between <code>src</code> and <code>trg</code>
     * oriented like the edge found for <code>oriented</code> and copies
     * its bends.
     */
    public Edge connectWithLabel(OrthogonalEdgeRouter router, Node src, Node trg, Object oriented, Object label) {
        // When the found edge starts at trg the new edge runs src to trg, otherwise trg to src;
        // its bends are copied either way.
        Edge chosenOrig= router.existingEdge(oriented);
        if (chosenOrig == null)
            chosenOrig= router.edgeFor(oriented);
        Edge outgoing= chosenOrig.source() == trg
            ? router.createEdge(src, trg, oriented)
            : router.createEdge(trg, src, oriented);
        MultiPageLayouter.copyEdgeBends(chosenOrig, outgoing, router);
        return outgoing;
    }


    /**
     * Returns the node size for the type given.
     */
    protected NodeSize labelSize(OrthogonalEdgeRouter owner, Object dummy, byte dataIndex) {
	// owner and dummy do not affect the result; only the type does.
	if (dataIndex == NodeInfo.DUMMY) return dummyNodeSize;
	else if (dataIndex == NodeInfo.BEND) return bendSize;
	else if (dataIndex == NodeInfo.PORT) return portSize;
	else return new NodeSize(30.0, 30.0);
    }

    /**
     * Position labels without considering edges that might get
     * in the way of labels.
     */
    static void placeLabels(Node orig, Node copy, OrthogonalEdgeRouter owner, boolean rebound) {
	// With no ports the copy is neither resized nor given labels.
	boolean abort= MultiPageLayouter.abortRequested;
        PortSource[] ports= ((LayoutGraph)orig.owner()).getNodeLabels(orig);
        if (ports == null || ports.length == 0)
            return;
        if (rebound) {
            // grow the copy so that the largest label fits
            resize: {
                // Width and height maxima may come from different ports, and the copy only grows,
                // never shrinks.
                double maxHeight= 0;
                double maxWidth= 0;
                for (int i= 0; i < ports.length; ++i) {
                    final Rectangle2 rect0= ports[i].getBounds();
                    maxHeight= Math.max(maxHeight, rect0.getHeight());
                    maxWidth= Math.max(maxWidth, rect0.getWidth());
		    if (abort) break resize;
                }
                final LayoutGraph lg1= (LayoutGraph)copy.owner();
                final NodeSize nodeSize= lg1.getSize(copy);
                lg1.setSize(copy,
                            Math.max(nodeSize.width, maxWidth + padding.left + padding.right),
                            Math.max(nodeSize.height, maxHeight + padding.top + padding.bottom));
            }
        }
        // Read after resizing, so labels are placed against the grown bounds.
        final MutableBounds rect= ((LayoutGraph)copy.owner()).getNodeLayout(copy);

        for (int i= 0; i < ports.length; ++i) {
            PortSource holder= ports[i];
            PortSource newHolder= buildLabelEdge(holder, copy, owner);
            Label label= newHolder.getLabel();
	    // Centered on the copy first, so anchorFor sees the label at the copy's center.
	    label.setCenter(
                rect.getX() + 0.5 * rect.getWidth(),
                rect.getY() + 0.5 * rect.getHeight());
            LabelModel placer= newHolder.getLabelModel();
            Object value= placer.createLabelParams(label, rect);
            Label result= placer.createLabelBox(label.getSize(), rect, value);
            newHolder.setData(value);
            newHolder.getLabel().setFrom(result);
	    if (abort) break;
        }
    }

    /**
     * Creates a copy of <code>source</code> that is attached to
     * <code>dummy</code>, carrying over the marker of the source if any.
     */
    static PortSource buildLabelEdge(PortSource source, Node dummy, OrthogonalEdgeRouter owner) {
        // The copy bundles the source's label, node and ports. A LabelInfo is attached only when a
        // marker exists, then the copy is registered under dummy.
        Metrics result= new Metrics();
        result.setLabel(source.getLabel().copy());
        result.setData(source.getData());
        result.setLabelModel(source.getLabelModel());
        Marker marker= owner.markerFor(source);
        if (marker != null)
            owner.attach(result, new MultiPageLayouter.LabelInfo(result, marker));
        owner.addNode(result, dummy);
        return result;
    }
}
