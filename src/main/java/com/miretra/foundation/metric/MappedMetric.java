/*
 * Turns flags into a metric value by lookup in a ValueMap, falling back to a default given to the
 * constructor, and takes labels from the same map.
 */
package com.miretra.foundation.metric;

import com.miretra.foundation.graph.Edge;
import com.miretra.util.PriorityQueue;
import com.miretra.util.ValueMap;

/**
 * Wraps a flag value map as a metric.
 */
abstract public class MappedMetric extends Metric {

  private final int defaultValue;
  protected final ValueMap valueMap;
  
  public MappedMetric(int defaultValue) {
    this.defaultValue = defaultValue;
    this.valueMap = new ValueMap();
    this.valueMap.configure(1056964608);
  }
  
  @Override
  final public int valueOf(int flags) {
    
    PriorityQueue pq = valueMap.get(flags);
    
    // Flags with no entry in the map yield defaultValue.
    return pq==null ? defaultValue : pq.value;
    
  }
  
  @Override
  final public String labelFor(int flag) {

    String label = valueMap.getLabel(flag); 
    
    // Flags with no label in the map are labelled "uses".
    return label!=null ? label : "uses";
    
  }
  
  @Override
  public int weightOf(Edge e) { return 4; }

}
