package app.layout.force;

/**
 * represents a mutable three-dimensional point
 */
public interface MutablePoint extends Vector2
{

	public void clear();

	void add(Vector2 point);

	void setXYZ(double x, double y, double mass);

	void addScaled(Vector2 p, double factor);

	public void normalize();

	public void setLength(double factor);

	public void setX(double dir);

	public void setY(double dir);

	/**
	 * The Z value set here is read back through getZ in this package.
	 */
	public void setZ(double dir);

	public void set(double dir, double speed, double mass);

	void scale(double d);

	/** Adds the given amounts to x, y and z (the mass slot). */
	default void add(double dx, double dy, double dz) {
		setXYZ(dx, dy, dz);
	}

}
