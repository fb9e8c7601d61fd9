package com.miretra.util;

import com.miretra.logging.HeadwayLogger;

import java.util.StringTokenizer;

/**
 * Represents the signature of a Java method or a field
 *
 */
public class MethodSignature {

  private String name;
  private String[] params;
  private String type;
  /**
   * True marks a field, which has no bracket list in its text form.
   */
  private boolean noParens;

  /**
   * Creates a signature with a list of parameters.
   * @param type the return type
   * @param name the method name
   * @param params the parameters
   */
  public MethodSignature(String name, String type, String[] params) {
    this.name = name;
    this.type = type;
    this.params = params;

    this.noParens = false;
  }

  /**
   * Creates a signature for a field.
   * @param name the field name
   * @param type the return type
   */
  public MethodSignature(String name, String type) {
    this.name = name;
    this.type = type;
    this.params = new String[] {};

    this.noParens = true;

  }

  /**
   * Parses "name(p1,p2):type" for a method or "name:type" for a field. The colon, and each
   * bracket, must occur exactly once, otherwise IllegalArgumentException is thrown.
   */
  public MethodSignature(String signature) {

    // parse signature first of all
    int idx1 = indexOfSingle(signature, ':');
    if (idx1 == -1)
      throw new IllegalArgumentException("All signatures must contain a colon!");

    String s1 = signature.substring(0, idx1);
    type = signature.substring(idx1 + 1);

    int idx2 = indexOfSingle(signature, '(');
    if (idx2 == -1) {
      // no brackets - so it's a field
      noParens = true;
      name = s1;
      params = new String[] {};
    }
    else {
      int idx3 = indexOfSingle(s1, ')');
      if (idx3 == -1 || idx3 < idx2)
        throw new IllegalArgumentException("Illegal brackets");

      noParens = false;
      name = s1.substring(0, idx2);
      String sParams = s1.substring(idx2 + 1, idx3).trim();

      if (sParams.length() > 0) {
        // Tokens are trimmed, so in "f(a, b):int" the second parameter is "b", without its
        // leading space.
        StringTokenizer st = new StringTokenizer(sParams, ",");

        params = new String[st.countTokens()];
        for (int i = 0; i < params.length; i++) {
          params[i] = st.nextToken().trim();
        }
      }
      else
        params = new String[] {};
    }
  }

  /**
   * Returns the index of c, or -1 when c is absent. A second occurrence is rejected rather than
   * one being picked.
   */
  private int indexOfSingle(String s, char c) {
    int indexOf = s.indexOf(c);
    int lastIndexOf = indexOf == -1 ? -1 : s.lastIndexOf(c);
    if (indexOf != lastIndexOf)
      throw new IllegalArgumentException("More than one occurrence of character " + c + " in string '" + s + "'");

    return indexOf;
  }

  /**
   * Returns the methods name
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the method's return type
   */
  public String getType() {
    return type;
  }

  /**
   * Returns true if this signature represents a field
   */
  public boolean isField() {
    return noParens;
  }

  /**
   * Returns true if this signature represents a method
   */
  public boolean isMethod() {
    return !noParens;
  }

  /**
   * Returns the number of parameters in this method (0 if not a method)
   */
  public int getParamCount() {
    // The params array given to the constructor may be null, so this guard is kept. getParams
    // returns null in that case.
    return params == null ? 0 : params.length;
  }

  /**
   * Returns the parameter at the given position (zero-based)
   */
  public String getParam(int i) {
    return params[i];
  }

  /**
   * Returns the parameters (empty array if not a method)
   */
  public String[] getParams() {
    return params;
  }

  /**
   * Returns this signature in its String representation
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(name);
    if (isMethod()) {
      sb.append("(");
      for (int i = 0; i < getParamCount(); i++) {
        if (i > 0)
          sb.append(", ");

        sb.append(getParam(i));
      }
      sb.append(")");
    }

    sb.append(":");
    sb.append(type);
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    // Equality is by text form, so a signature built as ("f", "int", {"a"}) equals one parsed from
    // "f(a):int".
    return o == null ? false : toString().equals(o.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  /*----------------------- TEST ---------------------------*/

  public static boolean roundTrip(String in) {
    String out = new MethodSignature(in).toString();
    boolean ok = out.equals(in);
    if (!ok)
      HeadwayLogger.info("MISMATCH WARNING");
    HeadwayLogger.info("IN  : " + in);
    HeadwayLogger.info("OUT : " + out);
    HeadwayLogger.info();
    return ok;
  }
}
