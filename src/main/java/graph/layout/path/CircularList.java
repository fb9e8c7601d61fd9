/*
 * Circular doubly linked list of SegmentLink entries built around a sentinel LinkNode, head, whose
 * prev side holds the first entry and whose next side holds the last. An empty list is the
 * sentinel pointing at itself both ways. Iteration, removeFirst and peekFirst step from head along
 * prev, while tailEntry, removeLast and peekLast use head.next. Splicing is delegated to LinkNode,
 * and reverse flips every node's links in place so the two ends trade places.
 */
package graph.layout.path;

import java.util.Iterator;

class CircularList
{
    /**
     * Sentinel with a null edge; it is never returned as an element, and the loops below stop when
     * they get back to it.
     */
    LinkNode head;

    CircularList()
    {
        head = new LinkNode(null, null, null);
        head.setPrev(head);
        head.setNext(head);
    }

    boolean isEmpty()
    {
        return head.getPrev() == head;
    }

    public Iterator iterator()
    {
        return new Iterator() {

            public boolean hasNext()
            {
                return current.prev != head;
            }

            public Object next()
            {
                current = current.prev;
                return current.getEdge();
            }

            public void remove()
            {
                LinkNode nextNode = current.next;
                current.unlinkNode();
                current = nextNode;
            }

            LinkNode current;

            
            {
                current = head;
            }
        };
    }

    LinkNode findEntry(SegmentLink link)
    {
        return head.next.insertAfter(link);
    }

    void insertBeforeTail(LinkNode node)
    {
        head.next.swapWith(node);
    }

    LinkNode lookupEntry(SegmentLink link)
    {
        return head.insertAfter(link);
    }

    void insertAtHead(LinkNode link)
    {
        head.swapWith(link);
    }

    void appendList(CircularList list)
    {
        tailEntry().insertFrom(list);
    }

    void prependList(CircularList list)
    {
        head.insertFrom(list);
    }

    void appendAndClear(CircularList list)
    {
        list.reverse();
        appendList(list);
    }

    void prependAndClear(CircularList list)
    {
        list.reverse();
        prependList(list);
    }

    LinkNode headEntry()
    {
        return head.prev;
    }

    LinkNode tailEntry()
    {
        return head.next;
    }

    SegmentLink removeFirst()
    {
        LinkNode firstNode = head.prev;
        if (firstNode != head)
        {
            SegmentLink link = firstNode.getEdge();
            firstNode.unlinkNode();
            return link;
        } else
        {
            throw new RuntimeException("List is empty! Cannot remove any elements!");
        }
    }

    SegmentLink removeLast()
    {
        LinkNode lastNode = head.next;
        if (lastNode != head)
        {
            SegmentLink link = lastNode.getEdge();
            lastNode.unlinkNode();
            return link;
        } else
        {
            throw new RuntimeException("List is empty! Cannot remove any elements!");
        }
    }

    /**
     * On an empty list head.prev is the sentinel, so this returns its null edge instead of
     * throwing; Node.isReachableBelow checks for that null.
     */
    SegmentLink peekFirst()
    {
        return head.prev.getEdge();
    }

    SegmentLink peekLast()
    {
        return head.next.getEdge();
    }

    /**
     * Swaps prev and next on every node, sentinel included, then moves along the new next, which
     * is the old prev; a list that iterated A then B iterates B then A afterwards.
     */
    void reverse()
    {
        LinkNode currentLink = null;
        LinkNode node = head;
        do
        {
            currentLink = node.getPrev();
            node.setPrev(node.getNext());
            node.setNext(currentLink);
            node = node.getNext();
        } while(node != head);
    }

    public String toString()
    {
        String s1 = "[";
        for(Iterator it = iterator(); it.hasNext(); s1 = s1 + "(" + it.next().toString() + ")")
        {
            if (PlanarEmbedder.abortFlag)
                return s1;
            String s;
            // Reference comparison with the literal: s1 is that same object only until the first
            // element is added, so no separator goes before the first element.
            if(s1 != "[")
                s = "" + s1 + ", ";
            else
                s = s1;
            s1 = s;
        }

        s1 = s1 + "]";
        return s1;
    }
}
