/*
 * Maps a pair of positions to an offset from the centre of box on one of four sides, numbered 0 to
 * 3. The mirrored flag swaps two of the sides. lineBetween adds the box centre to that offset to
 * give absolute coordinates. A side outside 0 to 3 throws a RuntimeException.
 */
package layout.routing;

import app.geometry.Point2;
import app.layout.MutableBounds;

/**
 * Places ports on one side of a node's box, optionally mirrored.
 */
class PortPlacement extends AbstractPortLayout {
    protected int side;
    protected boolean mirrored;
    protected MutableBounds box;

    public PortPlacement(MutableBounds box, int side, boolean mirrored) {
        this.box = box;
        this.side = side;
        this.mirrored = mirrored;
    }

    /**
     * Mirroring swaps sides 0 and 2 here, so mirrored side 0 gives what unmirrored side 2 gives.
     * posa is used on sides 0 and 2, posb on sides 1 and 3.
     */
    public double scaleX(double posa, double posb) {
        if(mirrored) {
            switch(side) {
            case 0:
                return box.getWidth() * 0.5 - posa;
            case 1:
                return box.getWidth() * 0.5 + posb;
            case 2:
                return box.getWidth() * -0.5 + posa;
            case 3:
                return box.getWidth() * -0.5 - posb;
            }
        } else {
            switch(side) {
            case 0:
                return box.getWidth() * -0.5 + posa;
            case 1:
                return box.getWidth() * 0.5 + posb;
            case 2:
                return box.getWidth() * 0.5 - posa;
            case 3:
                return box.getWidth() * -0.5 - posb;
            }
        }
        throw new RuntimeException("Cannot be!");
    }

    /**
     * Mirroring swaps sides 1 and 3 here. posb is used on sides 0 and 2, posa on sides 1 and 3.
     */
    public double scaleY(double posa,double posb) {
        if(mirrored) {
           switch(side) {
           case 0:
               return box.getHeight() * -0.5 - posb;
           case 1:
               return box.getHeight() * 0.5 - posa;
           case 2:
               return box.getHeight() * 0.5 + posb;
           case 3:
               return box.getHeight() * -0.5 + posa;
           }
       } else {
           switch(side) {
           case 0:
               return box.getHeight() * -0.5 - posb;
           case 1:
               return box.getHeight() * -0.5 + posa;
           case 2:
               return box.getHeight() * 0.5 + posb;
           case 3:
               return box.getHeight() * 0.5 - posa;
           }
       }
       throw new RuntimeException("Cannot be!");
    }

    public Point2 lineBetween(double posa, double posb) {
        // Example: box at (100, 50), 40 by 20, side 0 unmirrored, posa 5, posb 3 give offsets
        // (-15, -13), so the point is (105, 47).
        return new Point2(
            box.getX() + box.getWidth() * 0.5 + scaleX(posa,posb),
            box.getY() + box.getHeight() * 0.5 + scaleY(posa,posb));
    }
}
