package app.cursor;

/**
 * The sorted status structure of a sweep: a doubly linked list of Comparable entries kept in
 * ascending order. Its nodes can be kept and used to insert or cut out entries next to them.
 */
public class SweepTree {
    /** The first node, or null when the structure is empty. */
    private Node first;

    /**
     * A node of the structure holding one entry.
     */
    public static class Node {
        private final Object value;
        private Node next;
        private Node previous;

        Node( final Object value ) {
            this.value = value;
        }

        public Object value() {
            return value;
        }

        /** The node with the next larger entry, or null for the last node. */
        public Node next() {
            return next;
        }

        /** The node with the next smaller entry, or null for the first node. */
        public Node previous() {
            return previous;
        }
    }

    /**
     * Inserts the entry at its place in the order, after entries that compare equal, and returns
     * its node.
     */
    public Node add( final Comparable value ) {
        Node after = null;
        for ( Node n = first; n != null && ( ( Comparable ) n.value ).compareTo( value ) <= 0; n = n.next ) {
            after = n;
        }
        return insertAfter( after, value );
    }

    /**
     * Inserts the entry right after the given node, or first when the node is null, and returns
     * its node. The caller keeps the order.
     */
    public Node insertAfter( final Node node, final Object value ) {
        final Node n = new Node( value );
        n.previous = node;
        n.next = node == null ? first : node.next;
        if ( n.next != null ) {
            n.next.previous = n;
        }
        if ( node == null ) {
            first = n;
        } else {
            node.next = n;
        }
        return n;
    }

    /**
     * The last node whose entry is not larger than the key, or null if every entry is larger.
     */
    public Node floorEntry( final Comparable key ) {
        Node floor = null;
        for ( Node n = first; n != null && key.compareTo( n.value ) >= 0; n = n.next ) {
            floor = n;
        }
        return floor;
    }

    /**
     * Cuts out the nodes from the first to the last given one, both included, so that their
     * neighbours are linked to each other.
     */
    public void link( final Node from, final Node to ) {
        final Node before = from.previous;
        final Node after = to.next;
        if ( before == null ) {
            first = after;
        } else {
            before.next = after;
        }
        if ( after != null ) {
            after.previous = before;
        }
        from.previous = null;
        to.next = null;
    }
}
