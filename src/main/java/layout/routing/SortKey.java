package layout.routing;

import app.cursor.ArraySorter2;
import app.grid.Row;
import java.util.Comparator;

/**
 * Orders by key, using the comparator when one is set and the key's own compareTo otherwise. The
 * index stays -1 until setIndex is called.
 */
public class SortKey
implements Comparable,ArraySorter2.OrderedComparator
{
  static
  class Span
  {
    private final int start,end;
    Span(int start,int end)
    {
      this.start=start;
      this.end=end;
    }
    
    public int getEnd()
    {
      return end;
    }
    
    public int getStart()
    {
      return start;
    }
  }
  
  private Object key;
  private boolean enabled;
  private int index;
  private Comparator comparator;
  private double lowerBound;
  private double upperBound;
  private double leftWeight;
  private double centerWeight;
  private double rightWeight;
  private double fraction;
  private Span[] spans;
  

  /**
   * @param key the key, should be comparable
   */
  public SortKey(Comparable key)
  {
    if(key==null) throw new NullPointerException();
    // -1 marks an index not yet assigned; spanFor then falls back to Span(-1,-1).
    index=-1;
    enabled=true;
    this.key=key;
    this.comparator=null;
  }
  
  /**
   * @param key the key, if the comparator is {@code null}, then this should be comparable
   * @param cmp the optional comparator
   */
  public SortKey(Object key,Comparator cmp)
  {
    if(key==null)
      throw new NullPointerException();
    // Without a comparator the key must be Comparable, because compareTo casts it; this case
    // reports NullPointerException.
    if(!(key instanceof Comparable) && cmp==null)
      throw new NullPointerException();
    index=-1;
    enabled=true;
    this.key=key;
    this.comparator=cmp;
  }
  
  /**
   * @return the spans
   */
  Span[] getSpans()
  {
    return spans;
  }

  /**
   * @param spans the spans to set
   */
  void setSpans(Span[] spans)
  {
    this.spans=spans;
  }

  public boolean isEnabled()
  {
    return enabled;
  }
  
  public void setEnabled(boolean value)
  {
    enabled=value;
  }
  
  /**
   * @param o the object to set
   */
  public void setKey(Object o)
  {
    // Checked against the current comparator, so a non-Comparable key can only be set after a
    // comparator.
    if(getComparator()==null && !(o instanceof Comparable))
      throw new IllegalArgumentException("Object must be Comparable if no comparator is set!");
    this.key=o;
  }
  
  public Object getKey()
  {
    return key;
  }
  
  /**
   * @param value a value between 0 and 1
   */
  public void setFraction(double value)
  {
    // Both ends are allowed, so 0 and 1 are valid.
    if(value<0 || value>1)
      throw new IllegalArgumentException();
    this.fraction=value;
  }
 
  public double getFraction()
  {
    return fraction;
  }
  
  /**
   * @param o the comparator to set
   */
  public void setComparator(Comparator o)
  {
    // Once set, the comparator cannot be cleared again; only the constructor can leave it null.
    if(o==null) throw new NullPointerException();
    this.comparator=o;
  }
  
  public Comparator getComparator()
  {
    return comparator;
  }

  
  public double getLowerBound()
  {
    return lowerBound;
  }

  public void setLowerBound(double lowerBound)
  {
    if(lowerBound<0)
      throw new IllegalArgumentException();
    this.lowerBound=lowerBound;
  }

  public double getUpperBound()
  {
    return upperBound;
  }

  public double getLeftWeight()
  {
    return leftWeight;
  }

  public void setUpperBound(double upperBound)
  {
    if(upperBound<0)
      throw new IllegalArgumentException();
    this.upperBound=upperBound;
  }

  public void setLeftWeight(double leftWeight)
  {
    if(leftWeight<0)
      throw new IllegalArgumentException();
    this.leftWeight=leftWeight;
  }
  
  void setCenterWeight(double centerWeight)
  {
    this.centerWeight=centerWeight;
  }

  public double getCenterWeight()
  {
    return centerWeight;
  }
  
  void setRightWeight(double weight)
  {
    this.rightWeight=weight;
  }

  public double getRightWeight()
  {
    return rightWeight;
  }

  /**
   * @param index the index to set
   */
  void setIndex(int index)
  {
    this.index=index;
  }
  
  /**
   * @param row the row
   * @return the span stored for <em>row</em>, or a span covering only the index of <em>this</em>
   */
  Span spanFor(Row row)
  {
    // Spans are indexed by row index. Without a stored span, a one-index span is built, e.g. index
    // 3 gives Span(3,3), which never counts as covering more than one index.
    if(row!=null && spans!=null && row.getIndex() < spans.length && spans[row.getIndex()]!=null)
      return spans[row.getIndex()];
    int index=getIndex();
    return new Span(index,index);
  }
  
  public int getIndex()
  {
    return index;
  }
  
  public int compareTo(Object arg0)
  {
    // The argument must be a SortKey. Only this key's comparator is used, never the other key's.
    SortKey key=(SortKey)arg0;
    Comparator cmp=getComparator();
    if(cmp==null)
      return ((Comparable)getKey()).compareTo(key.getKey());
    else
      return cmp.compare(getKey(),key.getKey());
  }
}
