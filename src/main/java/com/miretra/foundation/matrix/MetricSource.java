package com.miretra.foundation.matrix;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementIterator;

/**
 * A group of header entries of a dependency matrix, made for an element of the model's hierarchy:
 * its children are the {@link OrthogonalEdgeRouter} entries of the element's children, a leaf
 * entry for each assembly and a group entry for each folder that holds assemblies. Its name
 * labels the group.
 */
public class MetricSource extends Element2 {

  public MetricSource(Element2 group) {
    super(group.getKey(), group.getName());
    for (ElementIterator it = group.childIterator(); it.hasNext();) {
      Element2 child = it.next();
      if (child.isAssembly())
        addChild(new OrthogonalEdgeRouter(child));
      else if (!child.isEmpty())
        addChild(new OrthogonalEdgeRouter(new MetricSource(child)));
    }
  }
}
