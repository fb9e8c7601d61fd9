/*
 * Matching rule tied to a source metric, tested against model elements by TangleAnalyzer.
 */
package com.miretra.foundation.restructuring.history;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.metrics.Metric;

public interface RestructureItem {
	Metric getSource();
	boolean matches(Element2 atom, boolean deepTestRequired, boolean optimise);
}
