/*
 * Holds an ordered list of PathSegmentGroup objects with a shared window and folds them into one
 * merged PathSegmentGroup spanning all their ranges and bounds, taking layer and side from the
 * first. The hash code is a cached identity hash taken only in merge or setMerged, so it reads 0
 * before either is called.
 */
package y.layout.router.polyline;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.layout.PortSide;

public class PathGroup {
  private List groups;
  private Interval window;
  private PathSegmentGroup merged;
  private int hash;
  
  /**
   * The list must be non-empty before getFirst or merge is used, since both read index 0.
   */
  public PathGroup(Interval window, List group) {
    this.window = window;
    this.groups = group;
  }

  public Interval getWindow() {
    return window;
  }
  
  void setWindow(Interval window) {
    this.window = window;
  }
  
  public List getGroups() {
    return groups;
  }
  
  /** The segments of the group. */
  public List getSegments() {
    return groups;
  }

  /** The first segment of the group, which stands for the group when segments are ordered. */
  public PathSegmentGroup getFirst() {
    return (PathSegmentGroup) groups.get(0);
  }

  public PathSegmentGroup getMerged() {
    return merged;
  }
  
  void setMerged(PathSegmentGroup merged) {
    this.merged = merged;
    hash = super.hashCode();
  }

  /**
   * Aggregates the group of segment to a PathSegmentGroup.
   * 
   * @see PathSegmentGroup
   */
  void merge() {
    // Ranges [2,5] and [4,9] merge to [2,9]; groups without a range are skipped, and if none
    // remain, or only a single point, lowRange is not below highRange and the merged range is
    // null.
    double lowRange = Double.MAX_VALUE;
    double highRange = -Double.MAX_VALUE; 
    double lowBound = Double.MAX_VALUE;
    double highBound = -Double.MAX_VALUE;

    PathSegmentGroup tmp = (PathSegmentGroup) groups.get(0);
    int layer = tmp.getLayer();
    PortSide side = tmp.getSide();
    byte kind = tmp.getKind();
    boolean sameKind = true;
    boolean aborted = false;
    for (Iterator it = groups.iterator(); it.hasNext();) {
      PathSegmentGroup group = (PathSegmentGroup) it.next();
      sameKind &= kind == group.getKind();
      Interval range = group.getRange();
      if(range != null && lowRange > range.getLow()) {
        lowRange = range.getLow();
      }
      if(range != null && highRange < range.getHigh()) {
        highRange = range.getHigh();
      }
      // Bounds are read without a null check, so every group needs them.
      Interval bounds = group.getBounds();
      if(lowBound > bounds.getLow()) {
        lowBound = bounds.getLow();
      }
      if(highBound < bounds.getHigh()) {
        highBound = bounds.getHigh();
        if(RouterBase.abortRequested) {
          aborted = true;
          break;
        }
      }
    }
    
    // After an abort, merged keeps whatever value it had before.
    if (!aborted) {
      merged = new PathSegmentGroup(null, layer, side, window, lowRange < highRange ? new Interval(lowRange, highRange) : null, new Interval(lowBound, highBound), Collections.EMPTY_LIST);
      merged.updateWindow(this);
    }
    // The kind is carried over only when every visited group shared the first group's kind.
    if (sameKind && merged != null) {
      merged.setKind(kind);
    }
    hash = super.hashCode();
  }
  
  public int hashCode() {
    return hash;
  }
}
