package layout.orthogonal;

import y.c.c.OrthogonalLayoutEngine;

/**
 * The orthogonal layouter under its readable name: places the nodes on a grid and routes every
 * edge with horizontal and vertical segments only, around the nodes. The work is done by the
 * orthogonal layout engine {@link OrthogonalLayoutEngine}.
 */
public class OrthogonalLayouter extends OrthogonalLayoutEngine {
}
