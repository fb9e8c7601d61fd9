package graph.layout.path;

/**
 * Entry of a doubly linked list of SegmentLinks; every splice dereferences prev, so the entry must
 * already be linked.
 */
class LinkNode {
    SegmentLink edge;
    LinkNode prev;
    LinkNode next;

    LinkNode(SegmentLink edge, LinkNode prev, LinkNode next) {
        this.edge= edge;
        this.prev= prev;
        this.next= next;
    }

    SegmentLink getEdge() {
        return edge;
    }

    void setPrev(LinkNode node) {
        prev= node;
    }

    void setNext(LinkNode node) {
        next= node;
    }

    LinkNode getPrev() {
        return prev;
    }

    LinkNode getNext() {
        return next;
    }

    /**
     * Bypasses this entry, but its own prev and next still point into the list.
     */
    void unlinkNode() {
        prev.setNext(next);
        next.setPrev(prev);
    }

    /**
     * Places node between prev and this; node's old neighbours are not updated.
     */
    void swapWith(LinkNode node) {
        node.setPrev(prev);
        node.setNext(this);
        prev.setNext(node);
        setPrev(node);
    }

    /**
     * Splices slist between prev and this: its tail follows prev and its head precedes this. An
     * empty list changes nothing.
     */
    void insertFrom(CircularList slist) {
        if (!slist.isEmpty()) {
            prev.setNext(slist.tailEntry());
            slist.tailEntry().setPrev(prev);
            setPrev(slist.headEntry());
            slist.headEntry().setNext(this);
        }
    }

    LinkNode insertAfter(SegmentLink edge) {
        LinkNode node= new LinkNode(edge, prev, this);
        prev.setNext(node);
        setPrev(node);
        return node;
    } 
}
