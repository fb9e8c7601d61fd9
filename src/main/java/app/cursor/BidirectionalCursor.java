/*
 * Groups the Resettable and Countable contracts under one interface type that adds no members of
 * its own.
 */
package app.cursor;

public interface BidirectionalCursor extends Resettable, Countable {

}
