/*
 * Pairs a rectangle with the object it belongs to; both are fixed at construction and exposed
 * read-only.
 */
package y.layout.router.polyline;

import app.geometry.Rectangle2;

public class BoundsOwner
{
  final Rectangle2 bounds;
  final Object owner;
  
  public BoundsOwner(Rectangle2 bounds, Object owner)
  {
    this.bounds = bounds;
    this.owner = owner;
  }
  
  public Rectangle2 getBounds()
  {
    return this.bounds;
  }
  
  public Object getOwner()
  {
    return this.owner;
  }
}
