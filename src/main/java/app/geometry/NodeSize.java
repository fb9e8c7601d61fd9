/*
 * Holds an immutable width and height, treats two sizes as equal only when both values match
 * exactly, and orders sizes by width first, then height.
 */
package app.geometry;

/**
 * A two-dimensional size given by a width and a height.
 */
public class NodeSize implements Comparable {
    
    public final double width;
    
    public final double height;
    
    public NodeSize(double w, double h){
        width = w;
        height = h;
    }
    
    public final double getWidth() {
        return width;
    }
    
    public final double getHeight() {
        return height;
    }
    
    public boolean equals(Object o){
        if(this==o) return true;
        if(!(o instanceof NodeSize)) return false;
        NodeSize dim = (NodeSize)o;
        return (dim.width==width && dim.height==height);
    }
    
    public int hashCode(){
        // Shifting the width bits before the XOR keeps width and height from entering the hash
        // symmetrically, so swapped sizes need not collide.
        long i = Double.doubleToLongBits(width)<<1;
        i ^= Double.doubleToLongBits(height);
        // XORs the high 32 bits into the low ones so both halves affect the int.
        return (int)(i^(i>>32));
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("W: ").append(width).append(" H: ").append(height);
        return sb.toString();
    }

    public int compareTo(Object o){
        NodeSize ns = (NodeSize)o;
        if(this.equals(ns)) {
            return 0;
        }

        // Height is compared only when the widths tie, so (2, 9) sorts before (3, 1).
        if(ns.width>width) return -1;
        if(ns.width<width) return 1;

        if(ns.height>height) return -1;
        if(ns.height<height) return 1;

        return 0;
    }
}
