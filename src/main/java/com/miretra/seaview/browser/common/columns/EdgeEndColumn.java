/*
 * Column showing one end of an edge, chosen by the end index given to the constructor: 0 is
 * labelled "From" and any other value "To". extractValue resolves links, EdgeNodes pairs and graph
 * edges to that end and hands other objects to ItemColumn; the sort key and the text both use the
 * string form of the resolved value.
 */
package com.miretra.seaview.browser.common.columns;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.Link;
import com.miretra.seaview.browser.common.NodeLabelProvider;
import com.miretra.util.MultiKeySorter;
import com.miretra.util.keys.Keyed;

/** 
 * Column of edge ends 
 * 
 */
public class EdgeEndColumn extends ItemColumn {
   
	public final byte end;
   
	public EdgeEndColumn(NodeLabelProvider view, byte end) {
      
      super(view);
		
      this.end = end;
      
      setName(end==0 ? "From" : "To");
      
      setSorter(new MultiKeySorter(this));
	}
	
	public Object extractValue(Object value) {
		if (value instanceof Link) {
			return ((Link) value).elementAt(end);
			
		} else if (value instanceof EdgeNodes) {
			return ((EdgeNodes) value).getNode(end);
			
		} else if (value instanceof Edge) {
			Keyed o = ((Edge) value).nodeAt(end).element;
			return o instanceof Element2 ? (Element2) o : o;
			
		} else {
			return super.extractValue(value);
		}
	}
	
	/**
	 * The sort key is the displayed string, so the ordering is lexical: for example, "10" sorts
	 * before "9".
	 */
	public Comparable extractKey(Object value) {
		// return displayed value
		return String.valueOf(extractValue(value));
	}
	
	public String extractText(Object value) {
		// return displayed value
		return String.valueOf(extractValue(value));
	}
   

}
