package layout.orthogonal;

import y.c.c.c_2;

/**
 * The orthogonal layouter under its readable name: places the nodes on a grid and routes every
 * edge with horizontal and vertical segments only, around the nodes. The work is done by the
 * orthogonal layout engine {@link c_2}; this class gives its options readable names.
 */
public class OrthogonalLayouter extends c_2 {

    /** Data provider key for edge layout descriptors. */
    public static final Object EDGE_LAYOUT_DESCRIPTOR_KEY = jN;

    /** Layout style: nodes keep their sizes, edges run on their own tracks. */
    public static final byte NORMAL_STYLE = jM;
    /** Layout style that lays out tree-like parts as trees first. */
    public static final byte NORMAL_TREE_STYLE = jO;

    public void setGridSize(int gridSize) {
        r(gridSize);
    }

    public int getGridSize() {
        return ei();
    }

    public void setPlaceNodesOnGrid(boolean placeNodesOnGrid) {
        at(placeNodesOnGrid);
    }

    public void setAlignEdges(boolean alignEdges) {
        av(alignEdges);
    }

    public void setCompactLayout(boolean compactLayout) {
        aw(compactLayout);
    }

    public void setLabelLayoutEnabled(boolean enabled) {
        aA(enabled);
    }

    public void setLabelLayoutRequired(boolean required) {
        aD(required);
    }
}
