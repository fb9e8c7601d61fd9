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
public class c
{
  /**
   * Shared default group id. Every null or omitted group id becomes this same object.
   */
  private static final Object for_ = "DEFAULT_EDGE_GROUP_ID";  
       
  private Object if_;
  private boolean do_;
  private Object int_;
  private Object a;
  
  
  /**
   * Creates a new instance which is not fixed and for which the
   * source-group-id and the target-group-id are both set to
   * the default group-id value.
   * 
   * @param edgeId The edge the new instance is for.
   * 
   * @see #c(Object, boolean, Object, Object)
   */
  public c(final Object edgeId) {
    this(edgeId, false, for_, for_);
  }
  
  
  /**
   * Creates a new instance which is not fixed.
   * 
   * @param edgeId The edge the new instance is for.
   * @param sourceGroupId The Group-Id of the source node of 
   * the edge
   * @param targetGroupId The Group-Id of the target node of the edge
   * 
   * @see #c(Object, boolean, Object, Object) 
   */
  public c(final Object edgeId, final Object sourceGroupId, 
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
   * @see #c(Object, boolean, Object, Object)
   */
  public c(final Object edgeId, final boolean fixed) {
    this(edgeId, fixed, for_, for_);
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
  public c(final Object edgeId, final boolean fixed, 
      final Object sourceGroupId, final Object targetGroupId) 
  {
    // edgeId is stored without a check. It must not be null, since equals and hashCode dereference
    // it.
    this.if_ = edgeId;
    this.do_ = fixed;
    // Group ids go through the setters, so a null argument is replaced by the default.
    a(sourceGroupId);
    if_(targetGroupId);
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
      final c egids = (c) other;
      // Because of the getClass comparison, an instance of a subclass never equals an instance of
      // this class.
      return do_ == egids.do_
          && if_.equals(egids.if_)
          && int_.equals(egids.int_)
          && a.equals(egids.a);
      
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
    int hash = if_.hashCode();
    hash = 31*hash + (do_ ? 1 : 0);
    hash = 31*hash + int_.hashCode();
    hash = 31*hash + a.hashCode();
    
    return hash;
  }
  
  
  /**
   * Returns the edge id.
   * 
   * @return The edge id.
   * 
   * @see #do_(Object)
   */
  public Object a() {
    return if_;
  }
  /**
   * Sets the edge id.
   * 
   * @param edgeId The edge id to set. It must not be <code>null</code>.
   */
  public void do_(final Object edgeId) {
    // There is no null check here; a null id breaks equals and hashCode.
    this.if_ = edgeId;
  }
  
  
  /**
   * Returns the group id of the source-node.
   * 
   * @return The source-group id.
   * 
   * @see #a(Object)
   */
  public Object do__2() {
    return int_;
  }
  /**
   * Sets the source-group id.
   * 
   * @param sourceGroupId The source-group id to set. <code>null</code>
   * stands for the default group-id.
   * 
   * @see #if_(Object)
   */
  public void a(final Object sourceGroupId) {
    // Null is mapped to the default, so the group id stays non-null for equals and hashCode.
    if(sourceGroupId == null) {
      this.int_ = for_;
      if(!layout.orthogonal.OrthogonalEdgeRouter.abortFlag) {
        return;
      }
    }
    this.int_ = sourceGroupId;
  }
  
  
  /**
   * Returns the group id of the target-node.
   * 
   * @return The target-group id.
   * 
   * @see #if_(Object)
   */
  public Object for_() {
    return a;
  }
  /**
   * Sets the target group id.
   * 
   * @param targetGroupId The target-group id to set. <code>null</code>
   * stands for the default group-id.
   * 
   * @see #a(Object)
   */
  public void if_(final Object targetGroupId) {
    if(targetGroupId == null) {
      this.a = for_;
      if(!layout.orthogonal.OrthogonalEdgeRouter.abortFlag) {
        return;
      }
    }
    this.a = targetGroupId;
  }
  
  
  /**
   * Returns the fixed flag.
   * 
   * @return true, if the edge is fixed. false, otherwise.
   *         
   * @see #a(boolean)
   */
  public boolean if__2() {
    return do_;
  }
  /**
   * Sets the fixed flag.
   * 
   * @param fixed The new value of the fixed flag.
   * 
   * @see #if__2()
   */
  public void a(final boolean fixed) {
    this.do_ = fixed;
  }
 
  
  /**
   * Returns a readable string-representation of this instance.
   */
  public String toString() {
    return 
      new StringBuffer()
      .append("[")
      .append("ID=")
      .append(if_)
      .append(" groupIDs=")
      .append(int_)
      .append(",")
      .append(a)
      .append(" fixed=")
      .append(do_)
      .append("]")
      .toString();
  }
  
}
