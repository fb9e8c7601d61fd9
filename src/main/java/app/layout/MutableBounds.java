/*
 * Read and write access to a rectangle's position and size.
 */
package app.layout;

public interface MutableBounds {
   double getX();

   double getY();

   double getWidth();

   double getHeight();

   void setLocation(double x, double y);

   void setSize(double width, double height);
}
