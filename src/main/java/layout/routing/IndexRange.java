/*
 * Holds an immutable pair of row indices and computes, for one node, the lowest and highest
 * partition-grid row among the cells that the graph's data provider assigns to it.
 */
package layout.routing;

import java.util.Collection;
import y.graph.Node;
import app.layout.LayoutGraph;
import app.grid.CellSet;
import app.grid.PartitionGrid;

class IndexRange
{
    private final int min;
    private final int max;

    IndexRange(final int minIndex, final int maxIndex)
    {
        min = minIndex;
        max = maxIndex;
    }

    public int getMax()
    {
        return max;
    }

    public int getMin()
    {
        return min;
    }

    /**
     * Returns the range of row indices covered by the partition cells of the node,
     * or all rows if the node has no cells assigned.
     */
    public static IndexRange computeRange(final Node node, final LayoutGraph graph)
    {
        // With the flag set, the loop stops after its first entry: cells in rows 3 and 5 give 3..5
        // normally, but with the flag they give only the first row iterated, such as 3..3.
        final boolean earlyExit = Flags.earlyExit;
        int rowMin = Integer.MAX_VALUE;
        int rowMax = Integer.MIN_VALUE;
        final PartitionGrid grid = PartitionGrid.getPartitionGrid(graph);
        if (grid == null)
        {
            // Without a grid the result is 0..0, not a range over rows.
            return new IndexRange(0, 0);
        }
        final CellSet cells = (CellSet) graph.getDataProvider(PartitionGrid.partitionCellKey).get(node);
        if (cells != null && !cells.getCells().isEmpty())
        {
            for (CellSet.CellEntry entry : (Collection<CellSet.CellEntry>) cells.getCells())
            {
                final int index = entry.getRow().getIndex();
                rowMin = Math.min(rowMin, index);
                rowMax = Math.max(rowMax, index);
                if (earlyExit)
                {
                    break;
                }
            }
        }
        else
        {
            rowMin = 0;
            // A grid with no rows yields 0..-1, where max is below min.
            rowMax = grid.getRows().size() - 1;
        }
        return new IndexRange(rowMin, rowMax);
    }
}
