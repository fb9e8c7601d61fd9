package flow.mincost;

/**
 * Router of the orthogonal layout styles that are not the full ones; it routes like
 * {@link y.c.c.d.w}.
 */
public class d extends y.c.c.d.w {

    /**
     * Sets whether the node centers are placed on the grid.
     */
    public void do_(boolean nodesOnGrid) {
        for_(nodesOnGrid);
    }
}
