package layout.routing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Layout stage that places the nodes of a graph according to
 * the partition grid assigned to the graph.
 */
public class PartitionGridLayouter extends y.c.a3
{
    private static final Object partitionKey = y.c.h.an.nc;
    
    private static final String orientationKey = "PARTITION_ORIENTATION_DPKEY";
    private HashMap nodeToPartition; //maps column -> lane descriptor
    private y.d.k cellKeyMap; //provider registered under partitionKey before the layout
    private HashMap partitionNodeLists; //maps lane descriptor -> unused columns merged into it
    
    private y.d.ab lastNodeList; //unused columns behind the last used column
    private y.c.a.c lastCell;

    private y.d.k cellMap;
    private y.d.k cellAssignment;
    
    private byte orientation = 0;
    private boolean mirrored = false;
    private HashMap bandMap;
    private HashMap nodeCellMap;

    /**
     * Determines whether this layout algorithm can be applied to
     * the specified graph. This is restricted by the core layouter.
     */
    public boolean a(y.c.bh graph)
    {
        y.c.an router = f9();
        // With no stage from f9() every graph is accepted; otherwise the decision is left to that
        // stage.
        return router == null || router.a(graph);
    }

    // true if the node is a group node whose children are all group nodes with a cell id matching if_()
    private static boolean isFullyInGroup(y.d.y_2 group, y.c.d.k contMap, y.d.k cellData) {
        if (!contMap.if__2(group))
            return false;
        
        // A node that passes the first test but has no children falls through this loop and counts
        // as fully in group.
        for (y.d.e children = contMap.int__2(group).f(); children.do_(); children.if_()) {
            y.d.y_2 child = children.c();
            y.c.a.d cellset = (y.c.a.d)cellData.for_(child);
            final boolean isGroup = contMap.if__2(child);
            // The null check must stay ahead of cellset.if_() so a child without cell data returns
            // false instead of throwing.
            if ( !(isGroup && cellset != null && cellset.if_()) )
                return false;
        }
        
        return true;
    }
    
    // layouts a graph by considering groups
    public void if_(y.c.bh graph)
    {
        y.c.a.a oldgrid = y.c.a.a.a(graph);
        // Without a partition grid, the graph goes straight to f9() and none of the cell maps
        // below are read.
        if (oldgrid == null) {
            f9().if_(graph);
            return;
        }
        
        cellMap = graph.if__2(y.c.a.a.if_);
        cellAssignment = graph.if__2(y.c.a.a.do_);
        
        boolean groupFound = false;
        boolean nodeFound = true;
        
        y.d.k oldCellMap = graph.if__2(y.c.a.a.do_);
        y.d.k oldGroupMap = graph.if__2(y.c.d.c.a);

        // mark the group nodes that are represented by their cells
        final y.c.d.k contMap = new y.c.d.k(graph);
        final y.d.i node2IsGroupMap = y.a.af.do_();

        for (y.d.e nc = graph.b(); nc.do_(); nc.if_()) {
            
            final y.d.y_2 node = nc.current_placeholder();
        }
    }
}
