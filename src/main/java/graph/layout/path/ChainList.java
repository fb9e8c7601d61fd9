package graph.layout.path;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The sides of an endpoint: a chain of {@link Link}s, each holding one {@link ChainEdge}, between
 * two sentinel links. The first entry is side 0 and the last entry is side 1. Because the ends are
 * sentinels, a link taken out with {@link Link#unlink()} leaves the list consistent.
 *
 * <p>{@link #reverse()} swaps the two sentinels, so links carry no fixed direction: the chain is
 * walked with {@link Link#otherLink(Link)}, and a sentinel's one neighbour is in whichever of its
 * pointers is set.</p>
 */
class ChainList
{
    private Link head = new Link(null, null, null);
    private Link tail = new Link(null, null, null);

    ChainList()
    {
        clear();
    }

    /** Empties the list; the links it held are left as they are. */
    void clear()
    {
        head.previous = null;
        head.next = tail;
        tail.previous = head;
        tail.next = null;
    }

    /** Turns the list around: side 0 becomes side 1. */
    void reverse()
    {
        Link sentinel = head;
        head = tail;
        tail = sentinel;
    }

    /** Same as {@link #reverse()}. */
    void reset()
    {
        reverse();
    }

    /** The one neighbour of a sentinel. */
    private static Link inner(Link sentinel)
    {
        return sentinel.next != null ? sentinel.next : sentinel.previous;
    }

    private static void setInner(Link sentinel, Link link)
    {
        if (sentinel.next != null)
            sentinel.next = link;
        else
            sentinel.previous = link;
    }

    boolean isEmpty()
    {
        return inner(head) == tail;
    }

    /**
     * Whether the two sides are different links, that is, the list holds at least two edges. With
     * a single edge both sides are that edge, and the side it lies on is not known from the list.
     */
    boolean hasEdges()
    {
        return !isEmpty() && firstLink() != lastLink();
    }

    /** The first real link, or the tail sentinel when the list is empty. */
    Link firstLink()
    {
        return inner(head);
    }

    /** The last real link, or the head sentinel when the list is empty. */
    Link lastLink()
    {
        return inner(tail);
    }

    /** The edge at side 0, null when the list is empty. */
    ChainEdge first()
    {
        return firstLink().getNode();
    }

    /** The edge at side 1, null when the list is empty. */
    ChainEdge last()
    {
        return lastLink().getNode();
    }

    /** Adds edge at the end (side 1) and returns its link. */
    Link linkOf(ChainEdge edge)
    {
        Link link = new Link(edge, lastLink(), tail);
        lastLink().replaceLink(tail, link);
        setInner(tail, link);
        return link;
    }

    /** Adds edge at the front (side 0) and returns its link. */
    Link linkTo(ChainEdge edge)
    {
        Link link = new Link(edge, head, firstLink());
        firstLink().replaceLink(head, link);
        setInner(head, link);
        return link;
    }

    /** Points the last real link at link instead of at the tail sentinel. */
    void addLink(Link link)
    {
        lastLink().replaceLink(tail, link);
    }

    /** Points the first real link at link instead of at the head sentinel. */
    void removeLink(Link link)
    {
        firstLink().replaceLink(head, link);
    }

    /** Removes the link that holds edge; nothing happens when no link does. */
    void remove(ChainEdge edge)
    {
        Link previous = head;
        Link link = firstLink();
        while (link != tail)
        {
            if (link.getNode() == edge)
            {
                link.unlink();
                return;
            }
            Link next = link.otherLink(previous);
            previous = link;
            link = next;
        }
    }

    /**
     * The edge at the other end from oldEdge: a walk that arrives over one side leaves over the
     * other. Throws when oldEdge is at neither end.
     */
    ChainEdge exchange(ChainEdge oldEdge)
    {
        if (first() == oldEdge)
            return last();
        if (last() == oldEdge)
            return first();
        throw new RuntimeException("Edge " + oldEdge + " is at neither end!");
    }

    /** Same as {@link #reverse()}: a flipped segment turns its sides around. */
    void resolveSource()
    {
        reverse();
    }

    /** Moves all links of list to the end of this list; list is left empty. */
    void appendAll(ChainList list)
    {
        if (list == this || list.isEmpty())
            return;
        Link first = list.firstLink();
        Link last = list.lastLink();
        first.replaceLink(list.head, lastLink());
        lastLink().replaceLink(tail, first);
        last.replaceLink(list.tail, tail);
        setInner(tail, last);
        list.clear();
    }

    /** Moves all links of list to the front of this list; list is left empty. */
    void prependAll(ChainList list)
    {
        if (list == this || list.isEmpty())
            return;
        Link first = list.firstLink();
        Link last = list.lastLink();
        last.replaceLink(list.tail, firstLink());
        firstLink().replaceLink(head, last);
        first.replaceLink(list.head, head);
        setInner(head, first);
        list.clear();
    }

    /**
     * Moves all links of list to the end of this list in reverse order, so that the first of list
     * ends up last; list is left empty.
     */
    void appendList(ChainList list)
    {
        list.reverse();
        appendAll(list);
    }

    /** Same as {@link #appendAll(ChainList)}. */
    void append(ChainList list)
    {
        appendAll(list);
    }

    /** Same as {@link #appendList(ChainList)}. */
    void addAll(ChainList list)
    {
        appendList(list);
    }

    /**
     * Moves all links of list to the front of this list in reverse order, so that the first of
     * list ends up next to the old first; list is left empty.
     */
    void moveFrom(ChainList list)
    {
        list.reverse();
        prependAll(list);
    }

    /** Same as {@link #moveFrom(ChainList)}. */
    void absorb(ChainList list)
    {
        moveFrom(list);
    }

    /** Same as {@link #prependAll(ChainList)}. */
    void prepend(ChainList list)
    {
        prependAll(list);
    }

    /** Yields the edges from first to last. */
    Iterator iterator()
    {
        return new Iterator() {
            Link previous = head;
            Link current = firstLink();

            public boolean hasNext()
            {
                return current != tail;
            }

            public Object next()
            {
                if (current == tail)
                    throw new NoSuchElementException();
                Link link = current;
                current = link.otherLink(previous);
                previous = link;
                return link.getNode();
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("[");
        for (Iterator it = iterator(); it.hasNext(); )
        {
            sb.append(it.next());
            if (it.hasNext())
                sb.append(", ");
        }
        return sb.append("]").toString();
    }
}
