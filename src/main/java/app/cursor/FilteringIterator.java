/*
 * Lazily yields only the source elements that the filter accepts, or every element when the filter
 * is null. hasNext and next both pull through advance, which holds one accepted element until next
 * hands it out, so calling hasNext repeatedly consumes nothing extra.
 */
package app.cursor;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator that filters the elements of another iterator
 * according to a filter predicate.
 */
public final class FilteringIterator implements Iterator {

    private final Iterator source;
    private EdgeFilter filter;
    /**
     * True while buffered holds an accepted element that has not yet been returned.
     */
    private boolean hasBuffered;
    private Object buffered;

    /**
     * Creates a filtering iterator.
     */
    public FilteringIterator(Iterator source, EdgeFilter filter) {
        this.source = source;
        this.filter = filter;
    }

    public boolean hasNext() {
        if (!hasBuffered) {
            advance();
        }
        return hasBuffered;
    }

    public Object next() {
        if (!hasBuffered) {
            advance();
        }
        if (hasBuffered) {
            hasBuffered = false;
            return buffered;
        } else {
            throw new NoSuchElementException();
        }
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public EdgeFilter getFilter() {
        return filter;
    }

    /**
     * An element already buffered is not checked again against the new filter.
     */
    public void setFilter(EdgeFilter filter) {
        this.filter = filter;
    }

    private void advance() {
        // Stops at the first accepted element; rejected elements are consumed from the source and
        // cannot be seen again.
        while (source.hasNext() && !hasBuffered) {
            Object sourceValue = source.next();
            if ((filter == null) || filter.accept(sourceValue)) {
                buffered = sourceValue;
                hasBuffered = true;
                break;
            }
        }
    }
}
