package com.miretra.foundation.metric;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.model.Measure;
import com.miretra.foundation.model.Relationship;

/**
 * This class deals only in real flags.  If any composite flags are passed to
 * it, it will compute metrics using the individual base flags that are set.
 */
public class Metric implements Measure {

  public static final int FLAG_ONE = 1;
  public static final int FLAG_TWO = 2;
  public static final int FLAG_THREE = 3;
  public static final int FLAG_FOUR = 4;

  
  /**
   * Empty, so this base class reduces every flag value to 0.
   */
  private static final int kinds[] = new int[0];

  public boolean acceptsKind(Edge e, int flag) {
    return false;
  }
  
  public int[] getKinds() { return kinds; }
  public String labelFor(int flag) { return flag>0 ? "uses" : null; }
  
  public int valueOfRelationship(Relationship r) {
    // Selected flags take priority whenever they are nonzero. Link flags are used only otherwise.
    return r.getSelectedFlags()!=0 ? 
        valueOf(r.getSelectedFlags()) :
        valueOf(r.getLinkFlags());
  }
  
  public int valueOfLink(Edge e) {
    return valueOf(e.getFlags());
  }
  
  public String labelOf(Edge e) {
    // The label is looked up for the reduced kind, not for the raw flags.
    return labelFor(valueOf(e.getFlags()));
  }
  
  /**
   * Override this to specialize the weighting according to edge type.
   * The default implementation returns a constant value.
   */
  public int weightOf(Edge e) {
    
    return 4;
    
  }
  
  /**
   * Reduces the supplied flags to the first of the kinds from
   * {@link #getKinds} whose bits are all set.  If the supplied flags
   * don't include any of them, then 0 is returned.
   */
  public int valueOf(int flags) {
    
    // Zero and negative flags always give 0.
    if (flags>0) {
      
      int allFlags[] = getKinds();
      
      // Kinds are tested in array order and the first fully set one wins. For example, with kinds
      // {3, 1} and flags 7 the result is 3. An override's kind order therefore matters.
      for (int i = 0; i < allFlags.length; i++) {
        int flag = allFlags[i];
        if ((flags & flag)==flag)
          return flag;
      }
      
      return 0;
      
    } else 
      
      return 0;
    
  }
  
  /**
   * If this metric only measures references from already selected 
   * elements, then implement this to cause it to report only 
   * references from selected elements.  The default is false, which
   * doesn't filter.
   */
  public boolean isSourceFiltered(Node e0) {
    return false;
  }
  
  /**
   * If this metric only measures references to already selected 
   * elements, then implement this to cause it to report only 
   * references to selected elements.  The default is false, which
   * doesn't filter.
   */
  public boolean isTargetFiltered(Node e1) {
    return false;
  }
  
  /**
   * If this metric only measures references from <i>and</i> to 
   * already selected elements, then implement this to cause it to 
   * report only these.  The default is false.
   */
  public boolean isNodeFiltered(Node e) {
    return false;
  }
  
}
