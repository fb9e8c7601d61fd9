/*
 * Mutable holder of spacing settings: four spacing values defaulting to 0.5, a ratio limited to
 * [0,1], a mode among the four MODE constants defaulting to MODE_RIGHT, an offset and a threshold
 * defaulting to 5. BpmnEdgeLayouter reads the threshold as a minimum gap.
 */
package layout.routing;

/**
 * Holds the settings for the spacings between nodes.
 */
public class SpacingConfig 
{
  private double[] spacings;
  private double ratio;
  private double offset;
  
  private byte mode;
  
  private double threshold;
  
  public static final byte MODE_NONE= 0;
  public static final byte MODE_LEFT= 1;
  public static final byte MODE_RIGHT= 2;
  public static final byte MODE_CENTER= 3;
  
  public SpacingConfig ()
  {
    super ();
    spacings= new double[4];
    spacings[0]= .5; 
    spacings[1]= .5; 
    spacings[2]= .5;
    spacings[3]= .5;
    ratio= .5;
    offset= 0;
    mode= MODE_RIGHT;
    threshold= 5d;
  }
  
  /**
   * The index must lie in 0 to 3, otherwise the array access throws.
   */
  public void setSpacing (int positionIndex, double a)
  {
    spacings[positionIndex]= a;
  }
  
  public void setAllSpacings (double a)
  {
    for (int i=0; i<4; i++)
    {
      setSpacing (i,a);
    }
  }
  
  public double getSpacing (int positionIndex)
  {
    return spacings[positionIndex];
  }
  
  public void setRatio (double r)
  {
    if (r<0||r>1)
    {
      throw new IllegalArgumentException ();
    }
    ratio= r;
  }
  
  public double getRatio ()
  {
    return ratio;
  }
  
  /**
   * Any byte outside 0 to 3 is rejected.
   */
  public void setMode (byte mode)
  {
    if (mode<MODE_NONE||mode>MODE_CENTER)
    {
      throw new IllegalArgumentException ();
    }
    this.mode= mode;
  }
  
  public byte getMode ()
  {
    return mode;
  }
  
  public void setOffset (double o)
  {
    offset= o;
  }
  
  public double getOffset ()
  {
    return offset;
  }
  
  /**
   * Unlike ratio, the threshold is not range-checked, so any value is stored.
   */
  public void setThreshold (double r)
  {
    threshold= r;
  }
  
  public double getThreshold ()
  {
    return threshold;
  }
}
