package com.miretra.foundation.filter;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementIterator;
import com.miretra.foundation.model.ModelComponent;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class simply selects elements by their keys.  Exclusion simply causes the elements to be deleted,
 * but inclusion deletes every sibling of a selected element or of one of its ancestors, unless that
 * sibling is itself selected or an ancestor of a selected element.
 */

public class SimpleViewFilter extends HashSet implements Applicable {

  private final Set keys;
  private final boolean inclusive;
  
  public SimpleViewFilter(Collection elements, boolean inclusive) {
    
    this.inclusive = inclusive;
    
    // Only keys are kept, not the elements. The stored set is read-only.
    Set keys = new HashSet();
    Iterator<Element2> ee = elements.iterator();
    while (ee.hasNext()) {
      Element2 e = ee.next();
      keys.add(e.getKey());
    }
    
    this.keys = Collections.unmodifiableSet(keys);
    
  }
    
  public boolean isInclusive() {
    return inclusive;
  }
  
  public Set getKeys() {
    return keys;
  }
  
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("SimpleViewFilter ");
    sb.append(inclusive ? "inclusive " : "exclusive ");
    sb.append(keys.toString());
    return sb.toString();
  }
  
  public void apply(ModelComponent e) {

    if (inclusive)
      applyInclusive(e);
    else 
      applyExclusive(e); 
    
  }
  
  private void applyExclusive(ModelComponent e) {
    
    Iterator k = keys.iterator();
    while (k.hasNext()) {
      // Keys with no matching element are skipped.
      Element2 toCut = e.findElement(k.next());
      if (toCut!=null)
        toCut.delete();
    }
    
  }
  
  /**
   * Deletion waits until every key is processed. A sibling marked by one key may be kept by
   * another, so the order of keys does not matter.
   */
  private void applyInclusive(ModelComponent e) {
    
    Set deleteChecks = new HashSet();
    
    Set checked = new HashSet();
    
    Iterator k = keys.iterator();
    while (k.hasNext()) {
      Object key = k.next();
      Element2 keepElement = e.findElement(key);
      if (keepElement!=null)
        collectReachable(keepElement, deleteChecks, checked);
    }
    
    Iterator<Element2> ec = deleteChecks.iterator();
    while (ec.hasNext()) {
      Element2 cls = ec.next();
      // Only candidates never reached from a kept element, or its ancestors, are deleted.
      if (!checked.contains(cls))
        cls.delete();
    }
    
  }
  
  /**
   * Marks who and each ancestor as kept, and their unkept siblings as candidates for deletion. It
   * stops at the root.
   */
  private void collectReachable(Element2 who, Set deleteChecks, Set checked) {
    
    checked.add(who);
    
    if (!who.isRoot()) { 
      // mark the siblings not yet kept for deletion, then continue with the parent
      
      Element2 parent = who.getParent();
      
      ElementIterator eIt = parent.childIterator();
      while (eIt.hasNext()) {
        Element2 child = eIt.next();
        
        if (!checked.contains(child))
          deleteChecks.add(child);
        
      }
      
      collectReachable(who.getParent(), deleteChecks, checked);
      
    }
    
  }

}
