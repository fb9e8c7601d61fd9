package com.miretra.logging;

import java.io.PrintStream;

/**
 * The program's console log. Plain messages go to standard output; warnings, errors and stack
 * traces go to standard error. Debug messages show only when the system property
 * <code>debug</code> is set.
 */
public class HeadwayLogger {

  private HeadwayLogger() {
  }

  /** Writes an empty line. */
  public static void info() {
    info("");
  }

  public static void info(Object message) {
    print(System.out, "", message);
  }

  public static void warning(Object message) {
    print(System.err, "WARNING: ", message);
  }

  public static void severe(Object message) {
    print(System.err, "SEVERE: ", message);
  }

  public static void severe(Object message, Throwable t) {
    severe(message);
    logStackTrace(t);
  }

  public static void debug(Object message) {
    if (System.getProperty("debug") != null)
      print(System.out, "DEBUG: ", message);
  }

  public static void logStackTrace(Throwable t) {
    synchronized (System.err) {
      if (t == null)
        System.err.println("SEVERE: null throwable");
      else
        t.printStackTrace(System.err);
    }
  }

  private static void print(PrintStream out, String prefix, Object message) {
    synchronized (out) {
      out.println(prefix + message);
    }
  }
}
