/*
 * Keeps three lists of rule inputs for an owner: exclusions, exclusions from xs, and
 * transformations that pair an "in" value with an "out" value. The lists are filled either by XML
 * events passed to startElement or by reading JDOM elements through the read methods. They are
 * written back either through an XmlWriter or as built JDOM elements. Exclusion rules come from
 * the owner's expression factory and transformations from its transformations factory; when the
 * owner returns null for a factory, that input is ignored. Every writer skips entries whose token
 * is null, and on read only the exact attribute value "false" makes an entry inactive.
 */
package com.miretra.assemblies.seaview;

import com.miretra.seaview.SeaviewApplication;
import com.miretra.util.options.Options;
import com.miretra.util.pattern.Rule;
import com.miretra.util.pattern.RuleInput;
import com.miretra.util.xml.XmlElementHandler;
import com.miretra.util.xml.XmlUtil;
import com.miretra.util.xml.XmlWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ExclusionsAndTransformations extends com.miretra.foundation.model.ViewSettings implements XmlElementHandler {

  /**
   * Asked for a rule factory on every read, so the factory in use is whatever the owner returns at
   * that moment.
   */
  protected final SeaviewApplication owner;

  /**
   * Replaced as a whole by setExcludes and handed out only as a read-only view.
   */
  protected List excludes = new ArrayList();
  /**
   * Returned as the live list by getExcludesFromXs, so callers can change it without going through
   * addExcludeFromXs.
   */
  protected List excludesFromXs = new ArrayList();
  /**
   * Not final: setTransformations swaps in the caller's own list.
   */
  protected List transformations = new ArrayList();

  public ExclusionsAndTransformations(SeaviewApplication owner) {
    this.owner = owner;
  }

  public final void setExcludes(List ex) {
    // The copy is made before clearing so the call still works when ex is a view of excludes
    // itself, such as the result of getExcludes; clearing first would empty the source too. A null
    // argument just clears the list.
    if (ex != null) ex = new ArrayList(ex);
    excludes.clear();
    if (ex != null) excludes.addAll(ex);
  }

  public final List getExcludes() {
    // The view is backed by the list, so later changes made through setExcludes show through it.
    return Collections.unmodifiableList(excludes);
  }

  public List getExcludesFromXs() {
    return excludesFromXs;
  }

  /**
   * List.remove drops only the first element equal to rule.
   */
  public void removeExcludeFromXs(RuleInput rule) {
    if (rule != null && !excludesFromXs.isEmpty())
      excludesFromXs.remove(rule);
  }

  public final void addExcludeFromXs(RuleInput rule) {
    // Does nothing for null or for a rule already present by equals, so this path adds each rule
    // once.
    if (rule != null && !excludesFromXs.contains(rule)) excludesFromXs.add(rule);
  }

  public List getTransformations() {
    return transformations;
  }

  /**
   * Keeps the caller's list itself, not a copy, so later changes on either side affect both.
   */
  public void setTransformations(List transformations) {
    this.transformations = transformations;
  }

  /**
   * Writes one "exclude" child per rule inside "excludes", always with an "active" attribute set
   * to true or false.
   */
  public void writeExcludes(XmlWriter jw) {

    jw.startElement("excludes");

    Iterator ei = excludes.iterator();

    while (ei.hasNext()) {

      RuleInput rule = (RuleInput) ei.next();

      // A rule with a null token is not written, so it is gone after a save and reload.
      if (rule.getToken() == null) continue;
      jw.startElement("exclude");
      jw.addAttribute("expression", rule.getInput());
      jw.addAttribute("active", rule.isActive());
      jw.endElement("exclude");

    }

    jw.endElement("excludes");

  }

  /**
   * Same layout as writeExcludes, using the "excludes-from-xs" and "exclude-from-xs" names.
   */
  public void writeExcludesFromXs(XmlWriter jw) {

    jw.startElement("excludes-from-xs");

    Iterator ei = excludesFromXs.iterator();

    while (ei.hasNext()) {

      RuleInput rule = (RuleInput) ei.next();

      if (rule.getToken() == null) continue;
      jw.startElement("exclude-from-xs");
      jw.addAttribute("expression", rule.getInput());
      jw.addAttribute("active", rule.isActive());
      jw.endElement("exclude-from-xs");

    }

    jw.endElement("excludes-from-xs");

  }

  public final void writeTransformations(XmlWriter jw) {
    writeItems(jw, transformations, "transformation");
  }

  /**
   * The container is named by appending "s", e.g. "transformation" gives "transformations". Each
   * child carries "in" and "out". "active" is written only when false, because readers treat a
   * missing value as active.
   */
  public final void writeItems(XmlWriter jw, List items, String name) {

    jw.startElement(name + "s");

    Iterator ei = items.iterator();

    while (ei.hasNext()) {

      RuleInput rule = (RuleInput) ei.next();

      if (rule.getToken() == null) continue;
      jw.startElement(name);
      jw.addAttribute("in", rule.getInput());
      jw.addAttribute("out", rule.getOutput());
      if (!rule.isActive()) jw.addAttribute("active", false);
      jw.endElement(name);

    }

    jw.endElement(name + "s");

  }

  /**
   * <p>Intercepts 'exclude', 'exclude-from-xs' and 'transformation' elements,
   * and populates <code>excludes</code>, <code>excludesFromXs</code> and
   * <code>transformations</code> as appropriate. </p>
   */
  public void startElement(String name, Options atts) throws Exception {

    // Elements with other names, including the container elements, fall through every branch and
    // are ignored.
    if ("exclude".equals(name)) {

      Rule rule = owner.getExpressionFactory();
      if (rule != null) {

        // An exclude without "expression" is dropped. The "active" test is case-sensitive, so
        // "FALSE" leaves the rule active.
        String expression = atts.get("expression");
        if (expression != null) {

          RuleInput ri = new RuleInput(rule, expression);

          String active = atts.get("active");
          if ("false".equals(active)) ri.setActive(false);

          excludes.add(ri);

        }

      }

    } else if ("exclude-from-xs".equals(name)) {

      Rule rule = owner.getExpressionFactory();
      if (rule != null) {

        String expression = atts.get("expression");
        if (expression != null) {

          RuleInput ri = new RuleInput(rule, expression);

          String active = atts.get("active");
          if ("false".equals(active)) ri.setActive(false);

          excludesFromXs.add(ri);

        }

      }

    } else if ("transformation".equals(name)) {

      // A transformation needs both "in" and "out"; if either is missing, the element is skipped.
      Rule rule = owner.getTransformationsFactory();
      if (rule != null) {

        String in = atts.get("in");
        String out = atts.get("out");

        if (in != null && out != null) {

          RuleInput ri = new RuleInput(rule, in, out);

          String active = atts.get("active");
          if ("false".equals(active)) ri.setActive(false);

          // Only transformations are checked for duplicates here; two identical exclude elements
          // both get added.
          if (!transformations.contains(ri)) transformations.add(ri);

        }

      }

    }

  }

  /**
   * Nothing to finish, since each entry is built from the attributes seen at its start.
   */
  public void endElement(String name) throws Exception {
    // no-op
  }

  /**
   * <p>Returns an 'excludes' element, populated using <code>excludes</code>.
   * </p>
   *
   * @return an Element
   */
  public final Element buildExcludesElement() {

    // Gives the same content as writeExcludes, but as a detached JDOM element that the caller
    // attaches.
    Element el = new Element("excludes");

    Iterator ei = excludes.iterator();
    while (ei.hasNext()) {

      RuleInput ri = (RuleInput) ei.next();

      if (ri.getToken() == null) continue;

      Element ei2 = XmlUtil.addChild(el, "exclude");
      XmlUtil.setAttribute(ei2, "expression", ri.getInput());
      XmlUtil.setAttribute(ei2, "active", ri.isActive());

    }

    return el;

  }

  /**
   * <p>Returns an 'excludes-from-xs' element, populated using
   * <code>excludesFromXs</code>. </p>
   *
   * @return an Element
   */
  public final Element buildExcludesFromXsElement() {

    Element el = new Element("excludes-from-xs");

    Iterator ei = excludesFromXs.iterator();
    while (ei.hasNext()) {

      RuleInput ri = (RuleInput) ei.next();

      if (ri.getToken() == null) continue;

      Element ei2 = XmlUtil.addChild(el, "exclude-from-xs");
      XmlUtil.setAttribute(ei2, "expression", ri.getInput());
      XmlUtil.setAttribute(ei2, "active", ri.isActive());

    }

    return el;

  }

  /**
   * <p>Returns a 'transformations' element, populated using
   * <code>transformations</code>. </p>
   *
   * @return an Element
   */
  public final Element buildTransformationsElement() {
    return buildElements(transformations, "transformation");
  }

  /**
   * <p>Builds container element for supplied 'items' (i.e. exclusions or
   * transformations), naming the container after <code>singular</code>. </p>
   *
   * <p>Each child gets the attributes:</p>
   *
   * <ul>
   * <li><code>in</code> - the rule's input.
   * <li><code>out</code> - the rule's output.
   * </ul>
   */
  public final static Element buildElements(List elements, String singular) {

    // Static, so it reads only the given list. It mirrors writeItems: "active" is set only when
    // false.
    Element el = new Element(singular + "s");

    Iterator ei = elements.iterator();
    while (ei.hasNext()) {

      RuleInput ri = (RuleInput) ei.next();

      if (ri.getToken() == null) continue;

      Element child = XmlUtil.addChild(el, singular);
      XmlUtil.setAttribute(child, "in", ri.getInput());
      XmlUtil.setAttribute(child, "out", ri.getOutput());
      if (!ri.isActive()) XmlUtil.setAttribute(child, "active", false);

    }

    return el;

  }

  /**
   * Every child of parent is read whatever its name; children without "expression" are skipped.
   * Entries are appended without clearing or a duplicate check, so reading the same element twice
   * doubles the list.
   */
  protected void readExcludes(Element parent) {

    Rule rule = owner.getExpressionFactory();
    if (rule != null) {

      List eli = parent.getChildren();
      Iterator e = eli.iterator();

      while (e.hasNext()) {

        Element ei = (Element) e.next();
        String expression = ei.getAttributeValue("expression");
        if (expression != null) {

          RuleInput ri = new RuleInput(rule, expression);
          if ("false".equals(ei.getAttributeValue("active"))) ri.setActive(false);
          excludes.add(ri);

        }

      }

    }

  }

  /**
   * Same reading rules as readExcludes, but fills excludesFromXs.
   */
  protected void readExcludesFromXs(Element parent) {

    Rule rule = owner.getExpressionFactory();
    if (rule != null) {

      List eli = parent.getChildren();
      Iterator e = eli.iterator();

      while (e.hasNext()) {

        Element ei = (Element) e.next();
        String expression = ei.getAttributeValue("expression");
        if (expression != null) {

          RuleInput ri = new RuleInput(rule, expression);
          if ("false".equals(ei.getAttributeValue("active"))) ri.setActive(false);
          excludesFromXs.add(ri);

        }

      }

    }

  }

  /**
   * <p>Reads the children of <code>el</code>, populating
   * <code>transformations</code>. </p>
   */
  protected final void readTransformations(Element el) {
    readTransformationsInto(el, transformations);
  }

  /**
   * <p>Reads the children of <code>el</code>, populating
   * <code>out</code>. </p>
   */
  protected final void readTransformationsInto(Element el, List out) {

    // Lets a caller fill a list other than transformations. Unlike startElement, it does no
    // duplicate check, and it needs both "in" and "out" on each child.
    Rule rule = owner.getTransformationsFactory();
    if (rule != null) {

      List eli = el.getChildren();
      Iterator e = eli.iterator();

      while (e.hasNext()) {

        Element ei = (Element) e.next();
        String in = ei.getAttributeValue("in");
        String outp = ei.getAttributeValue("out");
        if (in != null && outp != null) {

          RuleInput ri = new RuleInput(rule, in, outp);
          if ("false".equals(ei.getAttributeValue("active"))) ri.setActive(false);
          out.add(ri);

        }

      }

    }

  }

}
