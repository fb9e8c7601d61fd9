/*
 * Layout strategy that also supplies a raw, untyped Comparator.
 */
package layout.tree;

import java.util.Comparator;

public interface ComparatorProvider extends LayoutStrategy {
	Comparator getComparator();
}
