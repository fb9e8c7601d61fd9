/*
 * Declares index-based access to route metrics, offsets, sizes and levels, plus the edge list, a
 * settable root edge and the layout list cell.
 */
package layout.routing;

import y.graph.Edge;
import y.graph.EdgeList;
import y.graph.ListCell;

interface LayoutView
{
    RouteMetrics getItemAt(final int index);

    RouteMetrics getLane(final int index);

    RouteMetrics getSegment(final int index);

    double getOffset(final int index);

    double getWidth(final int index);

    double getHeight(final int index);

    int getLevel(final int index);

    EdgeList getGraph();

    void setRoot(final Edge edge);

    ListCell getLayout();
}
