/*
 * Holds a mutable three-dimensional point or vector in double coordinates and supplies the vector
 * arithmetic the force models use: distances, dot products, scaling, length rescaling and
 * accumulation of other vectors into this one. addVector, setXYZ and addScaled add into the
 * current values instead of replacing them, so a point must be cleared before it is used as a
 * running sum. Both approxEquals variants compare axis by axis with a fixed tolerance.
 */
package app.layout.force;

import java.text.NumberFormat;

/**
 * A mutable 3-dimensional point with double coordinates.
 */
public final class Point3F implements MutablePoint {

  private double coordX;
  private double coordY;
  private double coordZ;
  private static final boolean DEBUG = false;

  public Point3F() {
  }

  /**
   * Copies the three coordinates of any Vector2; old must not be null, since its getters are
   * called.
   */
  public Point3F(Vector2 old) {
    this(old.getX(), old.getY(), old.getZ());
  }

  public Point3F(double x, double y, double z) {
    setX(x);
    setY(y);
    setZ(z);
  }

  public void clear() {
    coordX = coordY = coordZ = 0;
  }

  public double getLength() {
    return Math.sqrt(coordX * coordX + coordY * coordY + coordZ * coordZ);
  }

  /**
   * Stores this - other in result and returns it.
   */
  public MutablePoint subtract(Vector2 other, MutablePoint result) {
    // Each axis reads only its own coordinate before writing it, so passing this point as result
    // still gives the right difference.
    result.setX(this.coordX - other.getX());
    result.setY(this.coordY - other.getY());
    result.setZ(this.coordZ - other.getZ());
    return result;

  }

  public double distanceTo(Vector2 v) {
    return Math.sqrt(
        (this.coordX - v.getX()) * (this.coordX - v.getX())
            + (this.coordY - v.getY()) * (this.coordY - v.getY())
            + (this.coordZ - v.getZ()) * (this.coordZ - v.getZ()));
  }

  /**
   * Skips the square root, e.g. from (0,0,0) to (3,4,0) it returns 25 where distanceTo returns 5.
   */
  public double squaredDistanceTo(Vector2 v) {
    return (this.coordX - v.getX()) * (this.coordX - v.getX())
        + (this.coordY - v.getY()) * (this.coordY - v.getY())
        + (this.coordZ - v.getZ()) * (this.coordZ - v.getZ());

  }

  /**
   * Adds vec to this point; null is ignored.
   */
  public void addVector(final Vector2 vec) {
    if (vec == null) {
      return;
    }
    coordX += vec.getX();
    coordY += vec.getY();
    coordZ += vec.getZ();
  }

  /**
   * Adds a, b and c to the current coordinates rather than replacing them, so repeated calls
   * accumulate; set replaces them.
   */
  public void setXYZ(double a, double b, double c) {
    coordX += a;
    coordY += b;
    coordZ += c;
  }

  public void addScaled(final Vector2 b, final double c) {
    coordX += b.getX() * c;
    coordY += b.getY() * c;
    coordZ += b.getZ() * c;

  }

  public double dotProduct(Vector2 v2) {
    return coordX * v2.getX() + coordY * v2.getY() + coordZ * v2.getZ();
  }

  /**
   * Multiplies every coordinate by factor.
   */
  public void scale(double factor) {
    coordX *= factor;
    coordY *= factor;
    coordZ *= factor;
  }

  public boolean isZero() {
    return coordX == 0 && coordY == 0 && coordZ == 0;
  }

  public void normalize() {
    setLength(1.0);
  }

  /**
   * Multiplies by factor/length to reach the requested length, e.g. (3,4,0) with factor 10 uses
   * multiplier 2 and gives (6,8,0). A zero vector has no direction and stays unchanged, so
   * normalize also leaves it at zero.
   */
  public void setLength(double factor) {
    double length = getLength();
    if (length == 0) {
      return;
    } else {
      factor /= length;
    }
    coordX *= factor;
    coordY *= factor;
    coordZ *= factor;
  }

  public double getX() {
    return coordX;
  }

  public void setX(double e) {
    this.coordX = e;
  }

  public double getY() {
    return coordY;
  }

  public void setY(double k) {
    this.coordY = k;
  }

  public double getZ() {
    return coordZ;
  }

  public void setZ(double c) {
    this.coordZ = c;
  }

  public void set(double p2, double p3, double p4) {
    setX(p2);
    setY(p3);
    setZ(p4);
  }

  public String toString() {
    return "Point3F{" +
        "x=" + coordX +
        ", y=" + coordY +
        ", z=" + coordZ +
        '}';
  }

  public static String format(Vector2 p2) {
    // A new NumberFormat is built on each call in the default locale, so separators follow that
    // locale; exactly two fraction digits are shown, e.g. 1.5 becomes 1.50.
    NumberFormat nf = NumberFormat.getNumberInstance();
    nf.setMaximumFractionDigits(2);
    nf.setMinimumFractionDigits(2);
    return nf.format(p2.getX()) + " : " + nf.format(p2.getY()) + " : " + nf.format(p2.getZ());
  }

  /**
   * Each axis may differ by up to 0.00001 inclusive, so a difference of exactly 0.00001 still
   * counts as equal.
   */
  public boolean approxEquals(Vector2 vec) {
    if (Math.abs(vec.getX() - this.coordX) > 0.00001) {
      return false;
    }
    if (Math.abs(vec.getY() - this.coordY) > 0.00001) {
      return false;
    }
    return Math.abs(vec.getZ() - this.coordZ) <= 0.00001;
  }

  public static boolean approxEquals(final Vector2 a, final Vector2 b) {
    if (Math.abs(b.getX() - a.getX()) > 0.00001) {
      return false;
    }
    if (Math.abs(b.getY() - a.getY()) > 0.00001) {
      return false;
    }
    if (Math.abs(b.getZ() - a.getZ()) > 0.00001) {
      return false;
    }
    return true;
  }
}
