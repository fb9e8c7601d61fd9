package graph.layout.path;

/**
 * A link from a tail node to a head node that can sit in a circular queue through a LinkNode
 * back-reference.
 */
class SegmentLink extends Endpoint {
    private Node tail;
    private Node head;
    private LinkNode queueNode;
    private boolean marked= false;

    SegmentLink(Node tail, Node head) {
        this.tail= tail;
        this.head= head;
    }

    public String toString() {
	if (sides != null)
	    return getLevel() + "^" + head.getLevel() + ": " + sides.toString();
	return getLevel() + "^" + head.getLevel();
    }

    /**
     * Unlike toString(), this never includes the attached sides.
     */
    String label() {
	return getLevel() + "^" + head.getLevel();
    }

    /** Returns the tail node of this segment. */
    Node getNode() {
        return tail;
    }

    /** Returns the head node of this segment. */
    Node getHead() {
        return head;
    }

    /** Resolves the source of the attached edge and reverses the parent
     * edge of the head. */
    void unlink() {
        sides.resolveSource();
        if (head != null) {
            head.getParentEdge().reverse();
        }
    }

    /** Marks this segment and unlinks it from its queue. */
    void remove() {
        marked= true;
        if (queueNode != null) {
            queueNode.unlinkNode();
        }
        queueNode= null;
    }

    /** Clears the mark of this segment. */
    void unmark() {
        marked= false;
    }

    /** Sets the back reference to the queue. */
    void setQueueNode(LinkNode queueNode) {
        this.queueNode= queueNode;
    }

    int getLevel() {
        return tail.getLevel();
    }

    /**
     * Compares the head's minimum reach, not this link's own level.
     */
    boolean isBefore(int level) {
        return head.getMinReach() < level;
    }

    boolean hasIndex(int index) {
        return head.getMinReach() == index;
    }

    boolean isMarked() {
        return marked;
    }
}
