package app.layout;

/**
 * Computes a value for an edge label layout.
 */
public interface LabelPlacer2 
{
  /**
   * Returns a value for the given label layout.
   */
  double place(EdgeLabelLayout layout);

}
