package app.layout2;

/** 
 * Edge data for a spring visualisation.
 */
class SpringEdge
{
    /** The maximum ratio for scaling the ideal length of this spring by.*/
    private final static double MAX_RATIO = 1.5;

    /** The automatically determined ideal length of this spring. */
    private double idealLength;

    /** The source node. */
    private LayoutNode source;

    /** The target node. */
    private LayoutNode target;

    /** The automatically determined spring stiffness. */
    private double stiffness;

    /** The related energy. */
    private double energy;

    /** 
     * Initialises the source, target nodes,
     * to which the spring is related.
     * 
     * @param   source  The source node.
     *              Not null.
     * 
     * @param   target  The target node.
     *              Not null.
     */
    SpringEdge(LayoutNode source, LayoutNode target)
    {
        this.source = source;
        this.target = target;
    }
    
    /**
     * Sets the source node.
     * 
     * @param   node    The new source.
     *                  Not null.
     */
    void setSource(LayoutNode node)
    {
        source = node;
    }
    
    /**
     * Sets the target node.
     * 
     * @param   node    The new target.
     *                  Not null.
     */
    void setTarget(LayoutNode node)
    {
        target = node;
    }
    
    /** Reports the ideal length for this spring. */
    public double getIdealLength()
    {
        return idealLength;
    }
    
    /** Returns the energy of this spring. */
    public double getEnergy()
    {
        return energy;
    }
    
    /** Returns the stiffness of the spring.*/
    public double getStiffness()
    {
        return stiffness;
    }
    
    /** 
     * Reports the source node.
     * 
     * @return  The source node.
     */
    public LayoutNode getSource()
    {
        return source;
    }
    
    /**
     * Reports the target node.
     * 
     * @return  The target node.
     */
    public LayoutNode getTarget()
    {
        return target;
    }

    /**
     * Updates the ideal length, depending on the size and position of the
     * nodes connected.
    */
    public void updateIdealLength()
    {
        boolean stop = OutputRestriction.abortRequested;
        double dist = distance();

        // Two fixed nodes keep their current distance as the ideal length.
        if ((source.isFixed() && target.isFixed()))
        {
            idealLength = dist;
            if(!stop)
            {
               stiffness = 1.0 / (idealLength * idealLength); 
               return;
            }
        }

        // Overlapping nodes get a longer ideal length, scaled by at most MAX_RATIO plus 1.
        // Example: widths 10 and 10, dx 5, dy 0 gives a ratio of min(2, 1.5) = 1.5, so the length
        // is 5*1.5+1 = 8.5.
        if (LayoutNode.overlaps(source, target))
        {
            idealLength = dist
                        * Math.min(
                                computeSeparation(source, target), MAX_RATIO)
                        + 1.0;
            if(stop) idealLength = dist;
        }
        else
        {
            idealLength = dist;
        }

        // With stiffness 1/L², the energy is the squared relative error ((d-L)/L)². Example: L 10
        // and d 12 give 0.04.
        stiffness = 1.0 / (idealLength * idealLength);
    }

    /** 
     * Returns the smaller of the ratios between the combined extents of the
     * two nodes and their distance on each axis, but at least 1.
     * 
     * @param   r0  The first node.
     * 
     * @param   r1  The second node.
     */
    private static double computeSeparation(LayoutNode r0, LayoutNode r1)
    {
        double dx = r0.getPosX() - r1.getPosX();
        // A zero offset on an axis counts as MAX_RATIO for that axis.
        double _dx = dx == 0f ? MAX_RATIO : (r0.getWidth() + r1.getWidth())
                                            / (2f * Math.abs(dx));
        double dy = r0.getPosY() - r1.getPosY();
        double _dy = dy == 0f ? MAX_RATIO : (r0.getHeight() + r1.getHeight())
                                            / (2f * Math.abs(dy));
        // At least 1, so an overlapping spring's ideal length is never below its distance plus 1.
        return Math.max(1f, Math.min(_dx, _dy));
    }

    /**
     * Returns the distance between the two nodes connected by this edge. Wraps
     * the math.sqrt function.
     * @return The length between the two connected Node centres.
     */
    public double distance()
    {
        double dx = source.getPosX() - target.getPosX();
        double dy = source.getPosY() - target.getPosY();
        return Math.sqrt(dx * dx + dy * dy);
    }

    /** 
     * Computes the potential energy of this spring.
     * 
     * @return  The potential energy of this spring.
     */
    public double computeEnergy()
    {
        // Uses the values from the last updateIdealLength call; before any call both are 0, so the
        // energy is 0.
        double x = distance() - idealLength;
        energy = stiffness * x * x;
        return energy;
    }

    /**
     * Any node other than the source, including one not on this spring, returns the source.
     */
    public LayoutNode getOpposite(LayoutNode opp)
    {
        return source == opp ? target : source;
    }
}
