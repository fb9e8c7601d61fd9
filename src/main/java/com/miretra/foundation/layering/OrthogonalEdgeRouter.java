package com.miretra.foundation.layering;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The scope of a diagram made from the model's hierarchy: the items it starts from (the model's
 * root until set), how many levels of their contents become nested cells, and whether items that
 * hold no others (the content) become cells too.
 */
public class OrthogonalEdgeRouter {

  private List origins = new ArrayList();

  private int depth = 1;

  private boolean includeContent = false;

  public OrthogonalEdgeRouter(ModelComponent model) {
    if (model != null)
      origins.add(model.root);
  }

  public void setOrigins(List origins) {
    this.origins = new ArrayList(origins);
  }

  public void setOrigin(Element2 origin) {
    origins = new ArrayList(Collections.singletonList(origin));
  }

  public void setDepth(int depth) {
    this.depth = depth;
  }

  public void setIncludeContent(boolean includeContent) {
    this.includeContent = includeContent;
  }

  /**
   * @return whether no origin lies within another, so that each stands for a hierarchy of its own
   */
  public boolean isResolved() {
    for (int i = 0; i < origins.size(); i++)
      for (int j = 0; j < origins.size(); j++)
        if (i != j && ((Element2) origins.get(i)).isAncestorOf((Element2) origins.get(j)))
          return false;
    return true;
  }

  /**
   * @return whether the diagram would get no cell: no level of contents is asked for, or no origin
   *         holds an item that becomes one
   */
  public boolean isEmpty() {
    if (depth < 1)
      return true;
    for (Iterator o = origins.iterator(); o.hasNext();)
      for (Iterator c = ((Element2) o.next()).getChildren().iterator(); c.hasNext();)
        if (includeContent || ((Element2) c.next()).isContainer())
          return false;
    return true;
  }
}
