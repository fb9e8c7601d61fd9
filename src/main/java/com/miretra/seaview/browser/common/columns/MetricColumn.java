/*
 * Base for columns computed from a model element. extractValue turns a null marker into the row
 * label, resolves any other object to an element through NodeResolver and calls getValue. When no
 * existing element is found, the object passes through unchanged.
 */
package com.miretra.seaview.browser.common.columns;

import com.miretra.foundation.NodeResolver;
import com.miretra.foundation.model.Element2;
import com.miretra.widgets.renderers.ColumnSpec;
import com.miretra.widgets.renderers.NullValue;

public abstract class MetricColumn extends ColumnSpec {
	
	public Object extractValue(Object value) {
		if (value instanceof NullValue)
			return getRowLabel((NullValue) value);
		else {
			Element2 item = toItem(value);
			return item!=null ? getValue(item) : value;
		}
	}

	public abstract Object getValue(Element2 item);
   
   public Object getRowLabel(NullValue value) {
      return null;
   }

	public Element2 toItem(Object obj) {
		Element2 item = NodeResolver.resolve(obj);
		return item!=null && item.exists() ? item : null;
	}

}
