/*
 * Abstract base for the ends of chain edges: each instance owns a ChainList, sides, whose first
 * end counts as side 0 and last end as side 1. The side-indexed accessors translate between those
 * numbers and edges, and the mutators unlink or rewire the edge at one end, in bypass on both
 * endpoints of the edge so the two lists stay consistent. Subclasses supply the label, the level
 * and the Node the endpoint belongs to.
 */
package graph.layout.path;

abstract class Endpoint
{
    abstract String label();

    String describe()
    {
        return sides.toString();
    }

    ChainList getSides()
    {
        return sides;
    }

    ChainEdge swapEdge(ChainEdge oldEdge)
    {
        return sides.exchange(oldEdge);
    }

    ChainEdge firstEdge()
    {
        return sides.first();
    }

    ChainEdge secondEdge()
    {
        return sides.last();
    }

    /**
     * Any index other than 0 is treated as side 1.
     */
    ChainEdge edgeAt(int index)
    {
        return index != 0 ? sides.last() : sides.first();
    }

    /**
     * With fewer than two edges, where both sides are the same, defaultSide is returned unchanged.
     * An edge at neither end throws.
     */
    int sideOf(ChainEdge findEdge, int defaultSide)
    {
        if (!sides.hasEdges())
            return defaultSide;
        if (sides.first() == findEdge)
            return 0;
        if (sides.last() == findEdge)
            return 1;
        throw new RuntimeException("Edge " + findEdge.toString() + " not adjacent to the node" + toString() + "!");
    }

    /**
     * Takes the first active edge, checking side 0 before side 1, detaches its link from sides and
     * returns that edge; returns null when neither end is active.
     */
    ChainEdge nextNeighbour()
    {
        if (sides.first().isActive())
            return sides.firstLink().unlink().getNode();
        if (sides.last().isActive())
            return sides.lastLink().unlink().getNode();
        else
            return null;
    }

    boolean isConnected()
    {
        return sides.hasEdges();
    }

    abstract int getLevel();

    boolean isMarked()
    {
        return false;
    }

    Link linkOf(ChainEdge edge)
    {
        return sides.linkOf(edge);
    }

    Link linkTo(ChainEdge edge)
    {
        return sides.linkTo(edge);
    }

    /**
     * Drops an empty-path edge at the given end from this endpoint and also from whichever end of
     * the opposite endpoint holds it; any other side, or a non-empty path there, throws.
     */
    void bypass(int side)
    {
        ChainEdge bypassSide = null;
        Endpoint neighbour = null;
        if (side == 0 && sides.first().isEmptyPath())
        {
            neighbour = sides.first().getOpposite(this);
            bypassSide = sides.firstLink().unlink().getNode();
        } else
        if (side == 1 && sides.last().isEmptyPath())
        {
            neighbour = sides.last().getOpposite(this);
            bypassSide = sides.lastLink().unlink().getNode();
        } else
        {
            throw new RuntimeException("Couldn't find any Shortcut-Edge!");
        }
        if (neighbour.firstEdge() == bypassSide)
        {
            neighbour.getSides().firstLink().unlink();
            if (!PlanarEmbedder.abortFlag)
                return;
        }
        if (neighbour.secondEdge() == bypassSide)
            neighbour.getSides().lastLink().unlink();
    }

    /**
     * originEdge is attached through linkTo when replacingEdge sits at the first end and through
     * linkOf when it sits at the last end; an edge at neither end throws.
     */
    void replaceEdge(ChainEdge originEdge, ChainEdge replacingEdge, int side)
    {
        boolean aborted = PlanarEmbedder.abortFlag;
        if (sides.first() == replacingEdge)
        {
            if (!isConnected())
            {
                if (side == 0)
                {
                    linkTo(originEdge);
                    if (!aborted)
                        return;
                }
                linkOf(originEdge);
                if (!aborted)
                    return;
            }
            linkTo(originEdge);
            if (!aborted)
                return;
        }
        if (sides.last() == replacingEdge)
        {
            linkOf(originEdge);
            if (!aborted)
                return;
        }
        throw new RuntimeException("Edge was not found!");
    }

    /**
     * End links are unlinked directly; an edge in the middle falls back to ChainList.remove.
     */
    void removeEdge(ChainEdge edge)
    {
        boolean aborted = PlanarEmbedder.abortFlag;
        if (sides.first() == edge)
        {
            sides.firstLink().unlink();
            if (!aborted)
                return;
        }
        if (sides.last() == edge)
        {
            sides.lastLink().unlink();
            if (!aborted)
                return;
        }
        sides.remove(edge);
    }

    abstract Node getNode();

    ChainList sides;

    Endpoint()
    {
        sides = new ChainList();
    }
}
