package layout.routing;

import y.graph.Edge;
import y.graph.Node;
import app.layout.ArrowEnd;
import java.util.Collection;

/**
 * Each KEY_ constant is a distinct byte from 0 to 7.
 */
public interface LayoutContext {

    static final byte KEY_LABEL = 0x0;

    static final byte KEY_WIDTH = 0x1;

    static final byte KEY_HEIGHT = 0x2;

    static final byte KEY_X = 0x3;
    
    static final byte KEY_Y = 0x4;
    
    static final byte KEY_LAYER = 0x5;

    static final byte KEY_ORDER = 0x6;

    static final byte KEY_PARENT = 0x7;

    public byte getKind();

    public Node getRoot();
    
    public Edge getOriginalEdge();

    public ArrowEnd getSourceConstraint();

    public Collection getSourceCandidates();

    public ArrowEnd getTargetConstraint();
    
    public Collection getTargetCandidates();

    public Object getUserData();

    public Object getLabels();

    public Object getPorts();

    public boolean isDirected();

    public boolean isLocked();

    public boolean isSelected();

    /** Whether the edge was reversed to point downwards in the layering. */
    public boolean isReversed();

    public LayoutSettings getLayoutState();

    /** The lengths that the edge's ends keep from their nodes and its distance to others, or null. */
    public EdgeMetrics getMetrics();

    /** The group id of the edge's source end, or null. */
    public Object getSourceGroupId();

    /** The group id of the edge's target end, or null. */
    public Object getTargetGroupId();

    /** Whether a same-layer edge is routed above its layer. */
    public boolean isUpward();

    /**
     * @see LayoutContext#isLocked
     */
    public void setLocked(final boolean doLock);

}
