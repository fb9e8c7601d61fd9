/*
 * Sorts command-line style arguments into switches, name-value pairs and positional values, and
 * reports each one with its array index to an OptionSink. parseLine splits a single line on spaces
 * and then calls parse. join turns an argument array back into one line for error messages.
 */
package com.miretra.util.args;

import java.util.StringTokenizer;

/**
 * A parser which handles either a string or a string array. This will assign names to the values specified in the arguments list.
 */
public class ArgParser {

  private final OptionSink handler;

  private final char prefix;
  private final char separator;

  public ArgParser(OptionSink handler) {
    this(handler, '-',':');
  }

  public ArgParser(OptionSink handler, char prefix, char separator) {
    this.handler = handler;
    this.prefix = prefix;
    this.separator = separator;
  }

  /**
   * Parses <code>argLine</code> by splitting the line and then calling parse.
   */
  public void parseLine(String argLine) throws ParseException2 {
    String[] tokens = tokenize(argLine);
    parse(tokens);
  }

  public void parse(String[] args) throws ParseException2 {
    try {
      for(int i = 0; i<args.length; i++) {
        String arg = args[i];

        // An empty argument makes charAt throw, and the catch below turns that into a
        // ParseException2.
        if(arg.charAt(0)==prefix) {
          // Only the first separator splits the argument: with the default ':' the argument
          // "-url:a:b" gives name "url" and value "a:b", while "-v" has no separator and becomes a
          // switch named "v".
          int loc = arg.indexOf(separator);
          if(loc==-1) {
            handler.addSwitch(i, arg.substring(1));
          } else {
            String name = arg.substring(1, loc);
            String value = arg.substring(loc+1);
            handler.addNamed(i, name,value);
          }
        } else {
          handler.addPositional(i, arg);
        }
      }
    } catch(Exception ex) {
      // Any failure is reported as one ParseException2 carrying the joined arguments, including a
      // null array or an exception thrown by the handler; arguments before the failing one have
      // already reached the handler.
      throw new ParseException2("Parse error", args);
    }
  }

  public static String join(String[] args) {
    if(args==null) return "null";
    
    StringBuffer result = new StringBuffer();
    for(int i = 0; i<args.length; i++) {
      if(i>0) result.append(" ");
      result.append(args[i]);
    }
    return result.toString();
  }
  
  public static String[] tokenize(String line) {
    // Only the space character is a delimiter, so tabs stay inside tokens, and runs of spaces
    // produce no empty tokens.
    StringTokenizer stringTokenizer = new StringTokenizer(line," ");
    int count = stringTokenizer.countTokens();
    String[] result = new String[count];
    for(int i = 0; i<count; i++) {
      String token = stringTokenizer.nextToken();
      result[i] = token;
    }
    return result;
  }

}
