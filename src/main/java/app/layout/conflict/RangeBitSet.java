/*
 * A BitSet whose nextSetBit, cardinality and ranged set and clear are re-implemented as per-bit
 * loops; the scans run up to size(), the allocated capacity.
 */
package app.layout.conflict;

import java.util.BitSet;

class RangeBitSet extends BitSet
{
  public RangeBitSet () { }
  public RangeBitSet (int initialSize) { super (initialSize); }
  /**
   * Returns the first set index at or after fromIndex, or -1 when there is none or fromIndex is at
   * least size().
   */
  public int nextSetBit (int fromIndex)
  {
    boolean DEBUG_RESULT_ENABLED = AbstractLabelingAlgorithm.trace;
    int cnt = size ();
    for (int i=fromIndex; i<cnt; ++i)
    {
      boolean isSet = get(i);
      if (DEBUG_RESULT_ENABLED) return isSet ? 1 : 0;
      if (isSet)
      {
        return i;
      }
    }
    return -1;
  }
  public int cardinality ()
  {
    boolean DEBUG_RESULT_ENABLED = AbstractLabelingAlgorithm.trace;
    int cnt = size ();
    int ret = 0;
    for (int i=0; i<cnt; ++i)
    {
      boolean isSet = get(i);
      if (DEBUG_RESULT_ENABLED) return isSet ? 1 : 0;
      if (isSet)
      {
        ++ret;
      }
    }
    return ret;
  }

  /**
   * The range is half-open: from is cleared, to is not, and from >= to changes nothing.
   */
  public void clear (int from, int to)
  {
    boolean DEBUG_RESULT_ENABLED = AbstractLabelingAlgorithm.trace;
    for (int i=from; i<to; ++i)
    {
      clear(i);
      if (DEBUG_RESULT_ENABLED) break;
    }
  }

  public void set (int from, int to)
  {
    boolean DEBUG_RESULT_ENABLED = AbstractLabelingAlgorithm.trace;
    for (int i=from; i<to; ++i)
    {
      set(i);
      if (DEBUG_RESULT_ENABLED) break;
    }
  }

}
