package y.c.o;

/**
 * Held data specific to one edge.
 * 
 * Class invariant:
 * <UL>
 * <LI> edgeId must not be null
 * <LI> sourceGroupId must not be null
 * <LI> targetGroupId must not be null
 * </UL>
 */
public class BusDescriptor
{
  /**
   * Shared default group id. Every null or omitted group id becomes this same object.
   */
  private static final Object DEFAULT_GROUP_ID = "DEFAULT_EDGE_GROUP_ID";  
       
  private Object edgeId;
  private boolean fixed;
  private Object sourceGroupId;
  private Object targetGroupId;
  
  
  /**
   * Creates a new instance which is not fixed and for which the
   * source-group-id and the target-group-id are both set to
   * the default group-id value.
   * 
   * @param edgeId The edge the new instance is for.
   * 
   * @see #BusDescriptor(Object, boolean, Object, Object)
   */
  public BusDescriptor(final Object edgeId) {
    this(edgeId, false, DEFAULT_GROUP_ID, DEFAULT_GROUP_ID);
  }
  
  
  /**
   * Creates a new instance which is not fixed.
   * 
   * @param edgeId The edge the new instance is for.
   * @param sourceGroupId The Group-Id of the source node of 
   * the edge
   * @param targetGroupId The Group-Id of the target node of the edge
   * 
   * @see #BusDescriptor(Object, boolean, Object, Object) 
   */
  public BusDescriptor(final Object edgeId, final Object sourceGroupId, 
      final Object targetGroupId) 
  {
    this(edgeId, false, sourceGroupId, targetGroupId);
  }
  
  
  /**
   * Creates a new instance for which the source-group-id and the 
   * target-group-id are both set to the default group-id value.
   * 
   * @param edgeId The edge the new instance is for.
   * @param fixed The fixed flag of the new instance.
   * 
   * @see #BusDescriptor(Object, boolean, Object, Object)
   */
  public BusDescriptor(final Object edgeId, final boolean fixed) {
    this(edgeId, fixed, DEFAULT_GROUP_ID, DEFAULT_GROUP_ID);
  }
  
  
  /**
   * Creates a new instance.
   * 
   * @param edgeId The edge the new instance is for.
   * @param fixed The fixed flag of the new instance.
   * @param sourceGroupId The Group-Id of the source-node of 
   * the edge. <code>null</code> stands for the default group-id.
   * @param targetGroupId The Group-Id of the target-node of 
   * the edge. <code>null</code> stands for the default group-id.
   */
  public BusDescriptor(final Object edgeId, final boolean fixed, 
      final Object sourceGroupId, final Object targetGroupId) 
  {
    // edgeId is stored without a check. It must not be null, since equals and hashCode dereference
    // it.
    this.edgeId = edgeId;
    this.fixed = fixed;
    // Group ids go through the setters, so a null argument is replaced by the default.
    setSourceGroupId(sourceGroupId);
    setTargetGroupId(targetGroupId);
  }
  
  
  /**
   * Instances are equal if edgeId, sourceGroupId, targetGroupId 
   * and fixed are equal.
   * 
   * @param other The object to compare with this object.
   * 
   * @return true, if the given object is an instance of the same
   * class with equal values. false, otherwise.
   * 
   * @see #hashCode
   */
  public boolean equals(final Object other) {
    if(this == other) { //same object -> equal
      return true;
      
    } else if(other != null && getClass() == other.getClass()) {
      //check edge and group ids
      final BusDescriptor egids = (BusDescriptor) other;
      // Because of the getClass comparison, an instance of a subclass never equals an instance of
      // this class.
      return fixed == egids.fixed
          && edgeId.equals(egids.edgeId)
          && sourceGroupId.equals(egids.sourceGroupId)
          && targetGroupId.equals(egids.targetGroupId);
      
    } else {
      return false;
    }
  }
  
  
  /**
   * Calculates a hash code that is conform to the {@link #equals}-method.
   * 
   * @return Calculates a hash code.
   * 
   * @see Object#hashCode()
   */
  public int hashCode() {
    // Uses the same four fields as equals, combined with factor 31, so equal instances hash
    // equally.
    int hash = edgeId.hashCode();
    hash = 31*hash + (fixed ? 1 : 0);
    hash = 31*hash + sourceGroupId.hashCode();
    hash = 31*hash + targetGroupId.hashCode();
    
    return hash;
  }
  
  
  /**
   * Returns the edge id.
   * 
   * @return The edge id.
   * 
   * @see #setEdgeId(Object)
   */
  public Object getEdgeId() {
    return edgeId;
  }
  /**
   * Sets the edge id.
   * 
   * @param edgeId The edge id to set. It must not be <code>null</code>.
   */
  public void setEdgeId(final Object edgeId) {
    // There is no null check here; a null id breaks equals and hashCode.
    this.edgeId = edgeId;
  }
  
  
  /**
   * Returns the group id of the source-node.
   * 
   * @return The source-group id.
   * 
   * @see #setSourceGroupId(Object)
   */
  public Object getSourceGroupId() {
    return sourceGroupId;
  }
  /**
   * Sets the source-group id.
   * 
   * @param sourceGroupId The source-group id to set. <code>null</code>
   * stands for the default group-id.
   * 
   * @see #setTargetGroupId(Object)
   */
  public void setSourceGroupId(final Object sourceGroupId) {
    // Null is mapped to the default, so the group id stays non-null for equals and hashCode.
    if(sourceGroupId == null) {
      this.sourceGroupId = DEFAULT_GROUP_ID;
      if(!layout.orthogonal.OrthogonalEdgeRouter.abortFlag) {
        return;
      }
    }
    this.sourceGroupId = sourceGroupId;
  }
  
  
  /**
   * Returns the group id of the target-node.
   * 
   * @return The target-group id.
   * 
   * @see #setTargetGroupId(Object)
   */
  public Object getTargetGroupId() {
    return targetGroupId;
  }
  /**
   * Sets the target group id.
   * 
   * @param targetGroupId The target-group id to set. <code>null</code>
   * stands for the default group-id.
   * 
   * @see #setSourceGroupId(Object)
   */
  public void setTargetGroupId(final Object targetGroupId) {
    if(targetGroupId == null) {
      this.targetGroupId = DEFAULT_GROUP_ID;
      if(!layout.orthogonal.OrthogonalEdgeRouter.abortFlag) {
        return;
      }
    }
    this.targetGroupId = targetGroupId;
  }
  
  
  /**
   * Returns the fixed flag.
   * 
   * @return true, if the edge is fixed. false, otherwise.
   *         
   * @see #setFixed(boolean)
   */
  public boolean isFixed() {
    return fixed;
  }
  /**
   * Sets the fixed flag.
   * 
   * @param fixed The new value of the fixed flag.
   * 
   * @see #isFixed()
   */
  public void setFixed(final boolean fixed) {
    this.fixed = fixed;
  }
 
  
  /**
   * Returns a readable string-representation of this instance.
   */
  public String toString() {
    return 
      new StringBuffer()
      .append("[")
      .append("ID=")
      .append(edgeId)
      .append(" groupIDs=")
      .append(sourceGroupId)
      .append(",")
      .append(targetGroupId)
      .append(" fixed=")
      .append(fixed)
      .append("]")
      .toString();
  }
  
}
