package y.layout.organic;

import java.util.Random;

import app.geometry.Rectangle2;
import app.layout.LayoutGraph;
import y.graph.Node;

/**
 * Moves nodes whose boxes come closer than a distance by random steps away from each other, until
 * every pair keeps the distance or a round limit is reached.
 */
public class RandomSpreader {
  private final Random random;
  private final double distance;

  public RandomSpreader(Random random, double distance) {
    this.random = random;
    this.distance = distance;
  }

  public void doLayout(LayoutGraph graph) {
    Node[] nodes = graph.getNodeArray();
    for (int round = 0; round < 50; round++) {
      boolean moved = false;
      for (int i = 0; i < nodes.length; i++) {
        for (int j = i + 1; j < nodes.length; j++) {
          Rectangle2 a = graph.getBounds(nodes[i]), b = graph.getBounds(nodes[j]);
          double gapX = Math.max(b.getX() - (a.getX() + a.getWidth()), a.getX() - (b.getX() + b.getWidth()));
          double gapY = Math.max(b.getY() - (a.getY() + a.getHeight()), a.getY() - (b.getY() + b.getHeight()));
          if (Math.max(gapX, gapY) < distance) {
            // a random direction, pointing away from the other node
            double angle = random.nextDouble() * Math.PI - Math.PI / 2
                + Math.atan2(graph.getCenterY(nodes[j]) - graph.getCenterY(nodes[i]),
                    graph.getCenterX(nodes[j]) - graph.getCenterX(nodes[i]));
            double step = (distance - Math.max(gapX, gapY)) / 2 + 1;
            graph.setCenterCoords(nodes[j], graph.getCenterX(nodes[j]) + step * Math.cos(angle),
                graph.getCenterY(nodes[j]) + step * Math.sin(angle));
            moved = true;
          }
        }
      }
      if (!moved) {
        return;
      }
    }
  }
}
