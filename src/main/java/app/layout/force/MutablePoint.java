package app.layout.force;

/**
 * represents a mutable three-dimensional point
 */
public interface MutablePoint extends Vector2
{

	public void clear();

	void addVector(Vector2 point);

	void setXYZ(double x, double y, double z);

	void addScaled(Vector2 p, double factor);

	public void normalize();

	public void setLength(double length);

	public void setX(double x);

	public void setY(double y);

	/**
	 * The Z value set here is read back through getZ in this package.
	 */
	public void setZ(double z);

	public void set(double x, double y, double z);

	void scale(double factor);

	/** Adds the given amounts to x, y and z. */
	default void add(double dx, double dy, double dz) {
		setXYZ(dx, dy, dz);
	}

}
