/*
 * Gives the rectangle used to place an object in an interval sweep.
 */
package app.geometry;

public interface BoundsProvider
{
	Rectangle2 getBounds();
}
