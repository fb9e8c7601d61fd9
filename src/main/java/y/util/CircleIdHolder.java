package y.util;

/**
 * A node value into which the circular layouter writes the id of the circle that the node is put on.
 */
public interface CircleIdHolder {
  void setCircleId(int id);
}
