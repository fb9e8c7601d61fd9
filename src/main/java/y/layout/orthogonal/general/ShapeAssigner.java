package y.layout.orthogonal.general;

/**
 * Gives the edges of an orthogonal representation their shapes.
 */
public interface ShapeAssigner {

	void assignShapes();
}
