package com.miretra.util.paths;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * An ordered list of source paths, such as a project's source folders or a class path. In a
 * project file each entry is a <code>path</code> element holding the path as its text.
 */
public class PathList {

  private final List entries = new ArrayList();

  /**
   * @return the entries (PathEntry), as a live list
   */
  public List getList() {
    return entries;
  }

  /**
   * @return true if an entry equals the object, or is a file entry for it
   */
  public boolean contains(Object o) {
    for (Iterator it = entries.iterator(); it.hasNext();) {
      Object e = it.next();
      if (e.equals(o) || (e instanceof FileEntry && ((FileEntry) e).getFile().equals(o)))
        return true;
    }
    return false;
  }

  public void add(File f) {
    entries.add(new FileEntry(f));
  }

  public void insert(int index, File f) {
    entries.add(index, new FileEntry(f));
  }

  /**
   * Replaces the entries with the other list's.
   */
  public void copyFrom(PathList other) {
    entries.clear();
    entries.addAll(other.entries);
  }

  /**
   * Replaces the entries with those of the element's path children.
   */
  public void readFrom(Element el) {
    entries.clear();
    for (Iterator it = el.getChildren("path").iterator(); it.hasNext();)
      add(new File(((Element) it.next()).getTextTrim()));
  }

  /**
   * Adds a path child to the element for each entry.
   */
  public void writeTo(Element el) {
    for (Iterator it = entries.iterator(); it.hasNext();) {
      Element p = new Element("path");
      p.setText(((PathEntry) it.next()).getPath());
      el.addContent(p);
    }
  }

  public boolean equals(Object o) {
    return o instanceof PathList && entries.equals(((PathList) o).entries);
  }

  public int hashCode() {
    return entries.hashCode();
  }

  public String toString() {
    return entries.toString();
  }
}
