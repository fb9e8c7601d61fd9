/*
 * A point in homogeneous coordinates: exact integers X, Y, W standing for (X/W, Y/W). Double
 * copies of each are taken once at construction for the predicates' fast filters. Equality and
 * hashing work on the ratios, so scaled triples denote the same point.
 */
package geom.exact;

public class HomogeneousPoint {
	private ExactNumber homogX; 
    private ExactNumber homogY;
    private ExactNumber homogW;
    private double doubleX;
    private double doubleY;
    private double doubleW;
	public static boolean flipSigns;
    
    public HomogeneousPoint ( ExactNumber x, ExactNumber y, ExactNumber w ) {

    	// normalize signs to get a positive w coordinate
    	if ( w.signum() > 0 ) {
		    this.homogX     = x;
		    this.homogY     = y;
		    this.homogW     = w;

		    if ( flipSigns ) {
			    this.homogX = x.negate();
				this.homogY = y.negate();
				this.homogW = w.negate();
			}
	    } else {
		    this.homogX     = x.negate();
		    this.homogY     = y.negate();
		    this.homogW     = w.negate();
	    }

		// The double copies are taken after the sign handling, so they match the stored exact
		// values; very large values round.
		doubleX = this.homogX.doubleValue();
	    doubleY = this.homogY.doubleValue();
	    doubleW = this.homogW.doubleValue();
    }

    public final ExactNumber getHomogX(){
        return this.homogX;
    }

    public final ExactNumber getHomogY(){
        return this.homogY;
    }

    public final ExactNumber getHomogW(){
        return this.homogW;
    }

    public final double getDoubleX() {
	    return doubleX;
    }

    public final double getDoubleY() {
	    return doubleY;
    }

	public final double getDoubleW() {
	    return doubleW;
    }

    public final boolean equals(Object o) {
        if ( o == this ) {
            return true;
        }
        
        if ( ! (o instanceof HomogeneousPoint) ) {
            return false;
        }
        
        HomogeneousPoint that = (HomogeneousPoint) o;

        // Compares X/W and Y/W by cross-multiplying instead of dividing; for example, (2,4,2)
        // equals (1,2,1) since 2·1 = 1·2 and 4·1 = 2·2.
        int cmpAx = this.homogX.multiply(that.homogW).compareTo(that.homogX.multiply(this.homogW));
        int cmpAy = this.homogY.multiply(that.homogW).compareTo(that.homogY.multiply(this.homogW));
        
        return cmpAx == 0 && cmpAy == 0;
    }

    public int hashCode() {
	    // Only the signs of X/W and Y/W survive scaling of all three coordinates.
	    int valx = homogX.signum() * homogW.signum();
	    int valy = homogY.signum() * homogW.signum();
	    return 31 * valx + valy;
    }

    public String toString(){
        return "X: " + homogX + " Y: " + homogY + " W: " + homogW;
    }
}
