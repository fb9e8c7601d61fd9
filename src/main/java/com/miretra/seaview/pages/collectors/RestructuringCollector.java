/*
 * Adds a "restructuring" element with one "set" holding the XML of each action listed by the
 * selected restructure set for mode true. It does so only when a selected set exists and has at
 * least one such action. Any exception is printed and swallowed, so the page carries on without
 * the element.
 */
package com.miretra.seaview.pages.collectors;

import com.miretra.foundation.restructuring.Action;
import com.miretra.foundation.restructuring.history.ActionSequence;
import com.miretra.foundation.restructuring.history.RestructureSets;
import com.miretra.seaview.pages.PageContext;

import java.util.Iterator;

import org.jdom.Element;

/**
 * Collects info on restructuring edits 
 */
public class RestructuringCollector extends PageCollector {

  /** @see com.miretra.seaview.pages.collectors.PageCollector#collect(com.miretra.seaview.pages.PageContext) */
  @Override
  public void collect(PageContext con) throws Exception {


    try {

      con.getSource(true);

      RestructureSets d = con.getRestructureSets(true);

      if (d != null && d.hasSelectedSet()) {
        ActionSequence sequence = d.getSelectedSet();
        // The list is taken once for the emptiness test and again for iteration.
        if (sequence.listByMode(true).size() > 0) {

          Element e = new Element("restructuring");
          Element child = new Element("set");
          e.addContent(child);

          for (Iterator it = sequence.listByMode(true).iterator(); it.hasNext();) {

            Action action = (Action)it.next();

            action.toXml(child);
          }
          // The element is attached only after every action has written into it, so an exception
          // in toXml leaves no partial element in the root.
          con.getRoot().addContent(e);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }

}
