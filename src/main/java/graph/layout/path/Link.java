/*
 * Node of a doubly linked chain carrying one ChainEdge, with previous as index 0 and next as index
 * 1. Most methods take the neighbour a caller came from and act relative to it, so insertions land
 * on the far side; rewiring updates both neighbours so their links stay mutual, and an unknown
 * neighbour throws.
 */
package graph.layout.path;

class Link
{
    ChainEdge getNode()
    {
        return node;
    }

    /**
     * Given one neighbour, returns the other, so a chain can be walked without knowing its
     * direction.
     */
    Link otherLink(Link link)
    {
        if(link == previous)
            return next;
        if(link == next)
            return previous;
        else
            throw new RuntimeException("Link not known!");
    }

    Link linkAt(int index)
    {
        return index != 0 ? next : previous;
    }

    void setLink(int index, Link link)
    {
        if(index == 0)
        {
            previous = link;
            if (!PlanarEmbedder.abortFlag)
                return;
        }
        next = link;
    }

    void replaceLink(Link oldLink, Link newLink)
    {
        boolean aborted = PlanarEmbedder.abortFlag;
        if(oldLink == previous)
        {
            previous = newLink;
            if (!aborted)
                return;
        }
        if(oldLink == next)
        {
            next = newLink;
            if (!aborted)
                return;
        }
        throw new RuntimeException("Link not known!");
    }

    int indexOf(Link link)
    {
        if(link == previous)
            return 0;
        if(link == next)
            return 1;
        else
            throw new RuntimeException("Element not adjacent to this element!");
    }

    /**
     * Joins the two neighbours to each other, either may be null at a chain end, then clears both
     * references and returns this so callers can write firstLink().unlink().getNode().
     */
    Link unlink()
    {
        if(previous != null)
            previous.replaceLink(this, next);
        if(next != null)
            next.replaceLink(this, previous);
        previous = next = null;
        return this;
    }

    /**
     * Inserts newLink between this and the neighbour on the side away from oldLink; with oldLink
     * as previous, previous-this-next becomes previous-this-newLink-next.
     */
    void replaceNeighbour(Link oldLink, Link newLink)
    {
        boolean aborted = PlanarEmbedder.abortFlag;
        if(oldLink == previous)
        {
            next.replaceLink(this, newLink);
            newLink.setLink(1, next);
            next = newLink;
            newLink.setLink(0, this);
            if (!aborted)
                return;
        }
        if(oldLink == next)
        {
            previous.replaceLink(this, newLink);
            newLink.setLink(0, previous);
            previous = newLink;
            newLink.setLink(1, this);
            if (!aborted)
                return;
        }
        throw new RuntimeException("Link not known!");
    }

    /**
     * Splices the links of insertList in on the side away from oldLink in the same way, then
     * clears insertList; an empty list changes nothing.
     */
    void replaceNeighbourWithSides(Link oldLink, ChainList insertList)
    {
        boolean aborted = PlanarEmbedder.abortFlag;
        if(!insertList.isEmpty())
        {
            replace:
            {
                if(oldLink == previous)
                {
                    next.replaceLink(this, insertList.lastLink());
                    insertList.addLink(next);
                    next = insertList.firstLink();
                    insertList.removeLink(this);
                    if (!aborted)
                        break replace;
                }
                if(oldLink == next)
                {
                    previous.replaceLink(this, insertList.lastLink());
                    insertList.addLink(previous);
                    previous = insertList.firstLink();
                    insertList.removeLink(this);
                    if (!aborted)
                        break replace;
                }
                throw new RuntimeException("Link not known!");
            }
            insertList.clear();
        }
    }

    /**
     * Places link between this and the neighbour at index; index ^ 1 is the opposite index, so
     * link points back at this. That neighbour must be non-null, as replaceLink is called on it.
     * With index 1, this-B becomes this-link-B.
     */
    Link insertLink(int index, Link link)
    {
        Link oldLink = linkAt(index);
        link.setLink(index, oldLink);
        link.setLink(index ^ 1, this);
        oldLink.replaceLink(this, link);
        setLink(index, link);
        return link;
    }

    Link insertNewLink(int index, ChainEdge fork)
    {
        return insertLink(index, new Link(fork, null, null));
    }

    ChainEdge node;
    Link previous;
    Link next;

    Link(ChainEdge node, Link previous, Link next)
    {
        this.node = node;
        this.previous = previous;
        this.next = next;
    }
}
