package app.layout;

import app.geometry.Label;
import app.geometry.NodeSize;
import app.geometry.Point2;

/**
 * @see EdgeLabelLayout
 * @see PortLayoutSpec
 */

public class OrientedEdgeLayout extends EdgeLabelLayout {
    /**
     * Creates an instance; all arguments are passed to the superclass constructor.
     *
     * @param position       the position
     * @param nodeDimension  the size
     * @param inNode         the associated object
     * @param portLayoutSpec the port layout spec
     */
    public OrientedEdgeLayout(Point2 position, NodeSize nodeDimension, Object inNode,
                              PortLayoutSpec portLayoutSpec) {
        // This class adds no state or behaviour. Each constructor forwards its arguments
        // unchanged, so layout and label handling are those of EdgeLabelLayout.
        super(position, nodeDimension, inNode, portLayoutSpec);
    }

    /**
     * Creates an instance; all arguments are passed to the superclass constructor.
     *
     * @param position       the position
     * @param nodeDimension  the size
     * @param inNode         the associated object
     * @param portLayoutSpec the port layout spec
     * @param box            the flag passed to the superclass
     */
    public OrientedEdgeLayout(Point2 position, NodeSize nodeDimension, Object inNode,
                              PortLayoutSpec portLayoutSpec, boolean box) {
        // The box flag is only passed on; its effect rests with the superclass.
        super(position, nodeDimension, inNode, portLayoutSpec, box);
    }

    /**
     * Creates an instance; all arguments are passed to the superclass constructor.
     *
     * @param box            the label box
     * @param inNode         the associated object
     * @param portLayoutSpec the port layout spec
     * @param valid          the flag passed to the superclass
     */
    public OrientedEdgeLayout(Label box, Object inNode, PortLayoutSpec portLayoutSpec,
                              boolean valid) {
        // The Label is handed over as given, together with the valid flag.
        super(box, inNode, portLayoutSpec, valid);
    }

    /**
     * Creates an instance; all arguments are passed to the superclass constructor.
     *
     * @param edgeLabel      the label box
     * @param inNode         the associated object
     * @param portLayoutSpec the port layout spec
     */
    public OrientedEdgeLayout(Label edgeLabel, Object inNode, PortLayoutSpec portLayoutSpec) {
        // This is the same as above without the flag, leaving its value to the superclass.
        super(edgeLabel, inNode, portLayoutSpec);
    }
}
