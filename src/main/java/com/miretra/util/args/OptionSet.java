package com.miretra.util.args;

import java.util.ArrayList;
import java.util.List;

/**
 * A datastructure which records the arguments reported to it as an OptionSink, in the order they were given.
 */
public class OptionSet implements OptionSink {

  /**
   * Every reported argument, in the order given; switches, named options and positionals are mixed
   * together.
   */
  private final List options = new ArrayList();

  public OptionSet(String[] args) throws ParseException2 {
    // Uses '=' as the separator, unlike the ArgParser default of ':', so "-out=x" is read as name
    // "out" with value "x".
    ArgParser parser = new ArgParser(this, '-','=');
    parser.parse(args);
  }

  public void addPositional(int index, String value) {
    options.add(new Option(index, null,value));
  }

  public void addSwitch(int index, String name) {
    options.add(new Option(index, name, null));
  }

  public void addNamed(int index, String name, String value) {
    options.add(new Option(index, name,value));
  }

  public int count() {
    return options.size();
  }

  public Option getOption(int i) {
    return (Option)options.get(i);
  }

  /**
   * Returns the first match in argument order, so a repeated name yields its earliest value.
   * Positionals have no name and never match.
   */
  public Option findOption(String key) {
    for(int i = 0; i<count(); i++) {
      Option option = getOption(i);
      if(option.name!=null && option.name.equals(key)) return option;
    }
    return null;
  }

  public String getOptionalValue(String key) {
    return getValue(key, false);
  }

  /**
   * 
   * @throws IllegalStateException if <code>mandatory</code> is set and no value is specified for <code>key</code>
   */
  public String getValue(String key, boolean mandatory) {
    Option option = findOption(key);
    // A switch has a null value, so a mandatory lookup of a name given only as a switch throws
    // just like an absent one.
    String result = option==null ? null : option.value;
    if(result==null&&mandatory)
      throw new IllegalStateException("No value specified for mandatory argument '"+key+"'");
    return result;
  }

  public boolean hasOption(String name) {
    return findOption(name)!=null;
  }

  public int countPositional() {
    int result = 0;
    for(int i = 0; i<count(); i++) {
      Option option = getOption(i);
      if(option.name==null) result +=1;
    }
    return result;
  }

  /**
   * i counts positionals only; the Option's index field still holds its position among all
   * arguments.
   */
  public Option getPositional(int i) throws IndexOutOfBoundsException {
    int pos = 0;
    for(int j = 0; j<count(); j++) {
      Option current = getOption(j);
      if(current.name!=null) continue;
      if(pos==i) return current;
      pos +=1;
    }
    throw new IndexOutOfBoundsException("Index out of bounds: "+i);
  }

  public String toString() {
    StringBuffer result = new StringBuffer();
    for(int i = 0; i<count(); i++) {
      if(i>0) result.append(" ");
      result.append(getOption(i));
    }
    return result.toString();
  }

  /**
   * An encapsulation representing a single option passed by the user. If it is a positional argument, then name = null, otherwise name represents the key. value is null for switches.
   */
  public class Option {

    public final int index;
    public final String name;
    public final String value;

    private Option(int index, String name, String value) {
      this.index = index;
      this.name = name;
      this.value = value;
    }

    public String toString() {
      if(name!=null) return value==null ? "-"+name : "-"+name+"="+value;
      else if(value!=null) return value;
      else return "???";
    }
  }

}
