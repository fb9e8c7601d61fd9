package com.miretra.util.options;

import com.miretra.util.config.ConfigException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * A set of named string values, kept in the order they were first put, with named sections that
 * are options in their turn. It holds the program's options and preferences, a project's settings,
 * a license's fields and the attributes of an XML element. Values put are stored as their string
 * form; a value that is not set reads as null.
 * <p>
 * Options loaded from a file are saved back to it as text: <code>name=value</code> lines, then
 * each section under a <code>[section/sub]</code> header. Names and values are kept on one line
 * with backslash escapes.
 */
public class Options {

  private final Map values = new LinkedHashMap();
  private final Map sections = new LinkedHashMap();
  private File file;

  public Options() {
  }

  /**
   * Copies the given options, sections included.
   */
  public Options(Options other) {
    copyFrom(other);
  }

  /**
   * Holds the attributes of an element.
   */
  public Options(Element el) {
    for (Iterator it = el.getAttributes().iterator(); it.hasNext();) {
      Attribute a = (Attribute) it.next();
      values.put(a.getName(), a.getValue());
    }
  }

  /**
   * Reads options from a file, which save writes back to. A missing file gives empty options.
   */
  public static Options load(File f) throws IOException {
    Options o = new Options();
    o.file = f;
    if (!f.exists())
      return o;
    BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
    try {
      Options current = o;
      String line;
      while ((line = r.readLine()) != null) {
        String t = line.trim();
        if (t.length() == 0 || t.startsWith("#"))
          continue;
        if (t.startsWith("[") && t.endsWith("]")) {
          current = o;
          String[] path = t.substring(1, t.length() - 1).split("(?<!\\\\)/");
          for (int i = 0; i < path.length; i++)
            current = current.getSection(unescape(path[i]));
          continue;
        }
        int eq = indexOfEquals(line);
        if (eq < 0)
          throw new IOException("Not an option line in " + f + ": " + line);
        current.values.put(unescape(line.substring(0, eq)), unescape(line.substring(eq + 1)));
      }
    }
    finally {
      r.close();
    }
    return o;
  }

  /**
   * @return the file these options were loaded from and are saved to, or null
   */
  public File getFile() {
    return file;
  }

  public void setFile(File file) {
    this.file = file;
  }

  /**
   * Writes these options to their file.
   */
  public void save() throws IOException {
    if (file == null)
      throw new IOException("Options have no file to save to");
    if (file.getParentFile() != null)
      file.getParentFile().mkdirs();
    PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
    try {
      write(w, "");
    }
    finally {
      w.close();
    }
    if (w.checkError())
      throw new IOException("Could not write " + file);
  }

  private void write(PrintWriter w, String path) {
    if (path.length() > 0 && !values.isEmpty())
      w.println("[" + path + "]");
    for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      w.println(escape((String) e.getKey()) + "=" + escape((String) e.getValue()));
    }
    for (Iterator it = sections.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      String name = escape((String) e.getKey()).replace("/", "\\/");
      ((Options) e.getValue()).write(w, path.length() == 0 ? name : path + "/" + name);
    }
  }

  /**
   * Sets an option to the string form of the value; a null value removes the option.
   */
  public void put(String name, Object value) {
    if (value == null)
      values.remove(name);
    else
      values.put(name, String.valueOf(value));
  }

  /**
   * @return the option's value, or null if it is not set
   */
  public String get(String name) {
    return (String) values.get(name);
  }

  /**
   * @return the option's value
   * @throws ConfigException if the option is not set
   */
  public String getRequiredString(String name) throws ConfigException {
    String v = get(name);
    if (v == null)
      throw new ConfigException("Missing value for " + name);
    return v;
  }

  /**
   * @return true only for a value of "true" in any case; the default if the option is not set
   */
  public boolean getBoolean(String name, boolean def) {
    String v = get(name);
    return v == null ? def : Boolean.valueOf(v.trim()).booleanValue();
  }

  public void putBoolean(String name, boolean value) {
    put(name, String.valueOf(value));
  }

  /**
   * @return the value as a number; the default if the option is not set or is not a number
   */
  public int getInt(String name, int def) {
    String v = get(name);
    if (v == null)
      return def;
    try {
      return Integer.parseInt(v.trim());
    }
    catch (NumberFormatException ex) {
      return def;
    }
  }

  public void putInt(String name, int value) {
    put(name, String.valueOf(value));
  }

  /**
   * @return the named section, made empty the first time it is asked for
   */
  public Options getSection(String name) {
    Options s = (Options) sections.get(name);
    if (s == null) {
      s = new Options();
      sections.put(name, s);
    }
    return s;
  }

  /**
   * @return the option names, in the order they were first put
   */
  public String[] keys() {
    return (String[]) values.keySet().toArray(new String[values.size()]);
  }

  /**
   * Replaces these options' values and sections with copies of the other's.
   */
  public void copyFrom(Options other) {
    values.clear();
    values.putAll(other.values);
    sections.clear();
    for (Iterator it = other.sections.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      sections.put(e.getKey(), new Options((Options) e.getValue()));
    }
  }

  /**
   * @return true if the other options hold the same values and sections
   */
  public boolean matches(Options other) {
    return other != null && values.equals(other.values) && sections.keySet().equals(other.sections.keySet()) && sectionsMatch(other);
  }

  private boolean sectionsMatch(Options other) {
    for (Iterator it = sections.keySet().iterator(); it.hasNext();) {
      Object k = it.next();
      if (!((Options) sections.get(k)).matches((Options) other.sections.get(k)))
        return false;
    }
    return true;
  }

  public String toString() {
    return values.toString() + (sections.isEmpty() ? "" : " " + sections.toString());
  }

  private static int indexOfEquals(String s) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\')
        i++;
      else if (c == '=')
        return i;
    }
    return -1;
  }

  private static String escape(String s) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '=': sb.append("\\="); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '[': sb.append(i == 0 ? "\\[" : "["); break;
        case '#': sb.append(i == 0 ? "\\#" : "#"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private static String unescape(String s) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' && i + 1 < s.length()) {
        char n = s.charAt(++i);
        sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
      }
      else
        sb.append(c);
    }
    return sb.toString();
  }
}
