/*
 * Column showing an item's size as a fraction of the largest size among the item and its siblings,
 * drawn as a blue bar and sorted descending. The text form gives the absolute size.
 */
package com.miretra.seaview.browser.common.columns;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementIterator;
import com.miretra.widgets.renderers.ColorBarRenderer;

import java.awt.Color;
import java.text.NumberFormat;

public class RelativeSizeColumn extends MetricColumn {
	
	public RelativeSizeColumn() {
		setColumnClass(Number.class);
		setPreferredWidth(400);
		getSorter().setAscending(false);
		setName("Rel size");
		setToolTip(
			"Size of item (measured relative to its siblings)");
		setCellRenderer(new ColorBarRenderer(Color.BLUE));
	}

	public Object getValue(Element2 item) {
		// The computed value is cached on the item under the runtime class name, so each subclass
		// keeps its own entry. Later size changes are not reflected while that property is set.
		Double n = (Double) item.getProperty(getClass().getName());
		if (n==null) {
			n = computeRelativeSize(item);
			item.setProperty(getClass().getName(), n);
		}
		return n;
	}

	/**
	 * Example: size 30 with sibling sizes 60 and 10 gives max 60 and a value of 0.5.
	 */
	public static Double computeRelativeSize(Element2 node) {
		int size = node.getSize();
		// collect max size of children of parent e.g. siblings
		// starting with own size
		int max = size;
		if (node.getParent()!=null) {
			ElementIterator it = node.getParent().childIterator();
			while (it.hasNext()) {
				int s = it.next().getSize();
				if (s > max) max = s;
			}
		}
		// size relative to the largest sibling; zero if all sizes are zero
		double val = max==0 ? 0 : (double) size/max;
		return new Double(val);
	}
   
	public String extractText(Object o) {
      StringBuffer buf = new StringBuffer();
      Element2 node = (Element2) o;
      buf.append("Size = ").append(NumberFormat.getInstance().format(node.getSize()));
      return buf.toString();
	}

}
