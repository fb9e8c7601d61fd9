package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Link;
import com.miretra.foundation.model.Relationship;

import java.util.Iterator;

import org.jdom.Element;

/**
 * <p>Description: Removes every dependency of a relationship: one remove-edge action for each of
 * its links</p>
 */
public class OrthogonalEdgeRouter extends FlowStrategy {

  static public String TYPE_ID = "remove-relationship";

  /**
   * Creates the action from its saved XML element.
   */
  OrthogonalEdgeRouter(Element e) {
    super(e);
  }

  OrthogonalEdgeRouter(Relationship r) {
    super("Remove dependencies " + r);
    for (Iterator i = r.getLinks().iterator(); i.hasNext();)
      actionSet.addAction(new RemoveEdgeAction((Link) i.next()));
  }

  @Override
  public String getType() {
    return TYPE_ID;
  }
}
