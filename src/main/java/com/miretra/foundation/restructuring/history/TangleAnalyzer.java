/*
 * Sorts RestructureItems into two lists by their source metric's name, then scores a model
 * component against them. analyze walks the component tree from its root. Elements matched by
 * "Tanglicity" items become tangles, and elements matched by "Fat" items become complexants. Two
 * percentage scores are then computed from these, an optional text report is written, and the
 * outcome is returned as a TangleResult. Items must be registered before analyze for their matches
 * to count.
 */
package com.miretra.foundation.restructuring.history;

import com.miretra.foundation.metrics.MetricFactory;
import com.miretra.foundation.graph.Attribute;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementIterator;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.order.RankedNode;
import com.miretra.foundation.restructuring.TangleResult;
import com.miretra.logging.HeadwayLogger;

import java.util.ArrayList;
import java.util.List;

public class TangleAnalyzer 
{
	private List tanglicityList = new ArrayList();
    private List fatList = new ArrayList();
    
    private final MetricFactory model;
    
	int mode = 1;
    
    public TangleAnalyzer(MetricFactory model) 
    {
    	this.model = model;
    }

    /**
     * An item whose source name is neither "Fat" nor "Tanglicity" is not stored.
     */
    public void register(RestructureItem item) {
        if (item.getSource().getName().equals("Fat")) fatList.add(item);
        if (item.getSource().getName().equals("Tanglicity")) tanglicityList.add(item);
	}

	/**
	 * Lists fat items first and then tanglicity items, one toString per line.
	 */
	public String describe() 
	{
		StringBuffer buf = new StringBuffer();
		
		for (int j=0; j<fatList.size(); j++)
			buf.append(fatList.get(j)).append("\n");
		
		for (int i=0; i<tanglicityList.size(); i++)
			buf.append(tanglicityList.get(i)).append("\n");
		

		return buf.toString();
    }

    /**
     * The live list is returned, so caller changes affect later analysis.
     */
    public List getFatList() {
		return fatList;
	}

    public List getTanglicityList() {
		return tanglicityList;
	}

    public boolean hasItems() { 
    	return tanglicityList.size() > 0 || fatList.size() > 0;
    }

    public int getMode() {
    	return mode;
    }
    public void setMode(int mode) {
    	this.mode = mode;
    }

    /**
     * desc may be null, in which case no report is written. Any exception is logged and rethrown
     * wrapped in a RuntimeException.
     */
    public TangleResult analyze(ModelComponent component, StringBuffer desc) {
    	try {
    		ArrayList tangles = new ArrayList();
    		ArrayList complexants = new ArrayList();
    		collect(component.root, tangles, true, complexants, true);

    		if (desc != null) desc.append("\n----------TANGLICITY (x axis)------------------------\n\n");
    		
    		float tanglicity = computeTanglicity(component.root,tangles,desc);
    		if (desc != null) desc.append("Tanglicty %: "+tanglicity).append("\n");
    		if (desc != null) desc.append("\n----------COMPLEXITY (y axis)------------------------\n\n");

    		float complexity = computeComplexity(complexants,desc);
    		if (desc != null) desc.append("Complexity %: "+complexity).append("\n");

    		if (desc != null) desc.append("\n----------------------------------\n");

    		return new TangleResult(tangles,complexants,tanglicity,complexity);
    	} 
    	catch(Exception ex) {
    		HeadwayLogger.logStackTrace(ex);
    		throw new RuntimeException(ex);
    	}
    }
   
	/**
	 * Sums each tangle's Tanglicity attribute, stores it in the node's index and divides by the
	 * project size. For example, a sum of 37 over size 200 gives 0.185, which rounds to 19 and
	 * becomes 0.19 times 100, about 19. Tangles without the attribute are logged and add nothing.
	 */
	private float computeTanglicity(Element2 project, List tangles, StringBuffer desc)
	{
		float sum = 0;
		for(RankedNode rAtom : (List<RankedNode>)tangles)
		{
    	   Attribute aToSize = rAtom.node.getAttribute(model.getProperty("Tanglicity"));
    	   if(aToSize != null)
    	   {
    		   // The attribute value must be an Integer, or the cast throws and analyze wraps the
    		   // failure.
    		   int size = (Integer)aToSize.getValue();
    		   if (desc != null) desc.append(rAtom.node.getDisplayName(false)).append(" (").append(size*100.0).append(")\n");
    		 
    		   rAtom.index = size;
    		   sum += size;
    	   }
    	   else
    	   {
    		   HeadwayLogger.info("[Warning] Has a null TANGLE_SIZE: "+rAtom);
    	   }
		}
		float pct = sum / project.getSize();
		return new Float( Math.round(pct*100) / 100.0f*100); // preserve to 2 digits
	}
	/**
	 * Sums the relative sizes of the fat nodes and stores each node's absolute size in its index.
	 * For example, 0.1234 plus 0.05 gives 0.1734, which rounds to 17 and scales to about 17.
	 */
	private float computeComplexity(List fats, StringBuffer desc)
	{
		float sum = 0;
		for(RankedNode rAtom : (List<RankedNode>)fats)
		{
    	   double pct = rAtom.node.getRelativeSize();
    	   if (desc != null) 
    	   {
    		   desc.append("Root size (").append(rAtom.node.getRoot().getSize()).append(")\n");
    		   desc.append("Local size (").append(rAtom.node.getSize()).append(")\n");
    		   desc.append(rAtom.node.getDisplayName(false)).append(" (").append(pct*100.0).append(")\n");
    	   }
    	
    	   rAtom.index = rAtom.node.getSize(); // size of fat
		   sum += pct;
		}
		return new Float(Math.round(sum*100) / 100.0f*100); // preserve to 2 digits
	}
	
    /**
     * Recurses through children first and then, for containers, through members. After a fat
     * match, the element itself is kept but nothing below it is checked for fat. A tangle match
     * does not stop tangle checks below it; only the "i-am-in-a-tangle" property does. The walk
     * stops early once both flags are off.
     */
    private void collect(Element2 parent, List tangles, boolean isTangling, List complexants, boolean isFattling) {
    	// tangles are not collected below an element already marked as in a tangle
    	if(parent.getProperty("i-am-in-a-tangle") != null)
    		isTangling = false;
    		
    	if (isTangling && matchesAny(parent, tanglicityList)) 
    		tangles.add(new RankedNode(parent,0,0));

    	if (isFattling && matchesAny(parent, fatList)) 
    	{
    		complexants.add(new RankedNode(parent,0,1));
    		isFattling = false;
    	}
    	if(!isFattling && !isTangling)
    		return;
    		
    	if (parent.isContainer()) {
    		ElementIterator it = parent.childIterator();
    		while (it.hasNext()) {
    			collect(it.next(), tangles,isTangling,complexants,isFattling);
    		}

    		if(!isFattling && !isTangling)
    			return;

    		if (parent.hasMembers()) 
    		{
    			final List legs = parent.getMembers();

    			for (Element2 child : (List<Element2>)legs) {
    				collect(child, tangles,isTangling,complexants,isFattling);
    			}
    		}
    	}
    }

	/**
	 * Tests use a deep check with no optimisation, and the first matching item ends the loop.
	 */
	private boolean matchesAny(Element2 parent, List items) 
	{
		for (RestructureItem restructureItem : (List<RestructureItem>)items) 
		{
			if (restructureItem.matches(parent,true,false))
				return true;
		}
		return false;
	}

}
