package app.layout.force;

/**
 * Vector interface.
 * <p>
 * This interface provides operational methods for vector based operations.
 * </p>
 */
public interface Vector2 {
	/**
	 * Returns the dot product result between this and the given vector.
	 *
	 * @param v the other vector.
	 * @return the dot product evaluation.
	 */
	double dotProduct(Vector2 v);

	/**
	 * Length of this vector.
	 *
	 * @return the length.
	 */
	double getLength();

	/**
	 * Subtracts the specified vector and stores the result in the output buffer.
	 *
	 * @param vec the vector to subtract.
	 * @param outPosition the output buffer.
	 * @return the output buffer.
	 */
	MutablePoint subtract(Vector2 vec, MutablePoint outPosition);

	/**
	 * Forces in this package read only getX and getY, plus getZ for gravity.
	 */
	double distanceTo(Vector2 vec);

	/**
	 * Computes the squared distance between two vectors.<br />
	 *
	 * @param other  the vector to compute the distance to.
	 * @return the squared length of the distance between the two vectors.
	 */
	double squaredDistanceTo(Vector2 other);

	double getX();

	double getY();

	/**
	 * Z-coordinate of the current vector.
	 *
	 * @return z of this vector.
	 */
	double getZ();

	/**
	 * Returns <code>true</code> iff this vector is the zero vector.
	 *
	 * @return zero state.
	 */
	boolean isZero();
}
