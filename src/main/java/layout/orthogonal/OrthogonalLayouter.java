package layout.orthogonal;

import y.c.c.c_2;

/**
 * The orthogonal layouter under its readable name: places the nodes on a grid and routes every
 * edge with horizontal and vertical segments only, around the nodes. The work is done by the
 * orthogonal layout engine {@link c_2}.
 */
public class OrthogonalLayouter extends c_2 {
}
