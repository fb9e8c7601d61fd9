/*
 * Builds a root's subtree shape by placing its children's finished subtree shapes side by side,
 * moving the root above them and giving each child edge a route through a horizontal bus halfway
 * between the two layers. layoutNodes reads the root's own shape from nodeShapes and each child's
 * from subtreeShapes, shifts them with setOffset, adds the children to the root shape and returns
 * it. nodeDistance is the gap between neighbouring subtrees and layerDistance the vertical gap
 * between root and children. The direction byte decides how the returned shape is closed off.
 * applyLayout only hands the root's children to a sink.
 */
package layout.tree;

import java.util.Comparator;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeSink;
import y.graph.Node;
import app.geometry.Point3;
import app.layout.LayoutGraph;

public class SubtreePlacer implements ComparatorProvider {
   private double nodeDistance = 30.0D;
   private double layerDistance = 30.0D;

   public double getLayerDistance() {
      return this.layerDistance;
   }

   public void setLayerDistance(double distance) {
      this.layerDistance = distance;
   }

   public double getNodeDistance() {
      return this.nodeDistance;
   }

   public void setNodeDistance(double distance) {
      this.nodeDistance = distance;
   }

   /**
    * Adds the target of the root's edges to the sink with 0, in edge order.
    */
   public void applyLayout(Node root, EdgeSink sink) {
      boolean trapFlag = AbstractAligner.trapFlag;

      for(Edge edge = root.getFirstEdge(); edge != null; edge = edge.nextEdge()) {
         sink.add(edge.getTarget(), 0);
         if(trapFlag) {
            return;
         }
      }

   }

   public Comparator createNodeComparator() {
      return new NodeValueComparator();
   }

   public EdgeData.EdgeDataInfo layoutNodes(DataMap nodeShapes, DataMap subtreeShapes, LayoutGraph graph, Node root, byte direction) {
      boolean trapFlag = AbstractAligner.trapFlag;
      EdgeData.EdgeDataInfo shape = (EdgeData.EdgeDataInfo)nodeShapes.getValue(root);
      // A leaf has nothing to arrange, so its own shape from nodeShapes comes back unchanged.
      if(root.outDegree() == 0) {
         return shape;
      } else {
         // topBorder and rightBorder start at the origin and collect the outline of the children
         // placed so far; each new child is measured against them.
         Point3 topBorder = new Point3(0.0D);
         Point3 rightBorder = new Point3(0.0D);
         double spacing = this.nodeDistance;
         // Starts at Double.MAX_VALUE so the first child's getMinY always replaces it.
         double minTop = Double.MAX_VALUE;
         Edge edge = root.getFirstEdge();

         // children are placed side by side, each one pushed right of the border built so far
         double extent;
         while(true) {
            if(edge != null) {
               Node child = edge.getTarget();
               // Resets the edge's layout path before setPath writes the new route below.
               graph.getEdgeLayout(edge).reset();
               EdgeData.EdgeDataInfo childShape = (EdgeData.EdgeDataInfo)subtreeShapes.getValue(child);
               childShape.setOffset(0.0D, -topBorder.gapTo(childShape.getPoint(0)));
               // Horizontal shift is the smaller of the two gaps plus spacing; with child left 0,
               // border max 100 and that term the smaller, the offset is -(-100 - 30) = 130,
               // leaving the child's left edge 30 past the border.
               childShape.setOffset(-(Math.min(rightBorder.gapTo(childShape.getPoint(3)), childShape.getLeft() - rightBorder.getMax()) - spacing), 0.0D);
               rightBorder.extend(childShape.getPoint(1));
               rightBorder.extend(new Point3(-Double.MAX_VALUE, 20.0D, childShape.getLeft()));
               // minTop ends as the smallest child top.
               extent = Math.min(minTop, childShape.getMinY());
               if(trapFlag) {
                  break;
               }

               minTop = extent;
               edge = edge.nextEdge();
               if(!trapFlag) {
                  continue;
               }
            }

            // extent becomes the right border's maximum, the width taken up by all children
            // together.
            extent = rightBorder.getMax();
            break;
         }

         // Root centre x: with extent 200 and spacing 30, center is 115, so a root 40 wide gets
         // its left edge at 95.
         double center = (extent + spacing) * 0.5D;
         double rootWidth = graph.getWidth(root);
         double bottom = shape.getBottom();
         // The vertical shift puts the root's bottom layerDistance above the children's top:
         // minTop 100, bottom 20, layerDistance 30 gives an offset of 50 and a bottom at 70.
         shape.setOffset(center - rootWidth * 0.5D - shape.getMinX(), minTop - bottom - this.layerDistance);
         double movedBottom = bottom + (minTop - bottom - this.layerDistance);
         // The bus lies halfway into the layer gap; in the example above, at 85.
         double busY = minTop - this.layerDistance * 0.5D;
         Edge childEdge = root.getFirstEdge();

         while(childEdge != null) {
            EdgeData.EdgeDataInfo childShape = (EdgeData.EdgeDataInfo)subtreeShapes.getValue(childEdge.getTarget());
            // The points set, in order, are (child left, busY) and then (center, busY), so the
            // route reaches the bus at the child's left x and runs along it to the root's centre.
            childShape.setBounds(childShape.getLeft(), childShape.getY(), childShape.getLeft(), busY);
            childShape.setCoordinates(childShape.getLeft(), busY);
            childShape.setBounds(childShape.getLeft(), childShape.getY(), center, busY);
            childShape.setCoordinates(center, busY);
            childShape.setPath(graph.getEdgeLayout(childEdge));
            shape.addChild(childShape);
            childEdge = childEdge.nextEdge();
            if(trapFlag) {
               return shape;
            }

            if(trapFlag) {
               break;
            }
         }

         // direction 1 runs the block using getRight, 3 the block using getMinX, 2 the last block,
         // which also sets a point at the bottom; any other value returns the shape as built.
         if(root.outDegree() > 0) {
            towardsMinX: {
               towardsMinXDirect: {
                  switch(direction) {
                  case 1:
                     break;
                  case 2:
                     break towardsMinX;
                  case 3:
                     break towardsMinXDirect;
                  default:
                     if(trapFlag) {
                        break;
                     }

                     return shape;
                  }

                  shape.setCoordinates(shape.getLeft(), shape.getMinY() - this.getNodeDistance());
                  shape.setCoordinates(shape.getRight(), shape.getY());
                  shape.normalize();
                  if(!trapFlag) {
                     return shape;
                  }
               }

               shape.setCoordinates(shape.getLeft(), shape.getMinY() - this.getNodeDistance());
               shape.setCoordinates(shape.getMinX(), shape.getY());
               shape.normalize();
               if(!trapFlag) {
                  return shape;
               }
            }

            shape.setCoordinates(shape.getLeft(), shape.getMinY() - this.getNodeDistance());
            shape.setCoordinates(shape.getMinX() - this.getNodeDistance(), shape.getY());
            shape.setCoordinates(shape.getLeft(), shape.getBottom());
            shape.normalize();
         }

         return shape;
      }
   }

   public PlacementStage createRoute(EdgeData data, LayoutGraph graph, Node root) {
      return null;
   }

   /**
    * Delegates to createNodeComparator, so each call gets a new NodeValueComparator.
    */
   public Comparator getComparator() {
      return this.createNodeComparator();
   }
}
