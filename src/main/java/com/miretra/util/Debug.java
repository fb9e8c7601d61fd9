package com.miretra.util;

import com.miretra.logging.HeadwayLogger;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Global debugging class.  Configured by the following switches:
 *
 * <li>tracefile -- generate trace file output
 * <li>showstack -- include stack traces in assertions
 * <li>debug=X where in the range {0..~2^32} -- level of debugging output
 *
 */
public class Debug {

  public static int LEVEL_OFF = 0;
  public static int LEVEL_INFO = 1;
  public static int LEVEL_DEBUG = 2;
  /**
   * Equals 3, the level used by logDefault and logMessage.
   */
  public static int LEVEL_DEFAULT = LEVEL_INFO + LEVEL_DEBUG;

  private static int level = LEVEL_INFO;

  private static boolean showStack = false;
  private static boolean enabled = false;

  private static FileOutputStream traceFileStream = null;
  private static BufferedOutputStream traceBuffer = null;
  private static DataOutputStream traceOutput = null;

  /**
   * Initializes the static variables of class Debug.
   */
  public static synchronized void init() {
    // check debug enabled
    String ds = System.getProperty("debug");
    if (ds != null) {
      // A debug value that is not an integer falls back to LEVEL_INFO. No property at all turns
      // logging off.
      int level = LEVEL_INFO;
      try {
        level = (new Integer(ds)).intValue();
      }
      catch (Exception ignore) {
      }
      Debug.level = level;
      HeadwayLogger.info("Setting debugging level to " + level);
    }
    else
      Debug.level = Debug.LEVEL_OFF;

    Debug.enabled = true;

    // check tracefile
    if (System.getProperty("tracefile") != null) {
      // Runs after enabled is set, so it shows only when the debug level is between 1 and 3.
      Debug.logDefault("Enabling trace file output");

      try {
        traceFileStream = new FileOutputStream("reView.log");
        traceBuffer = new BufferedOutputStream(traceFileStream);
        traceOutput = new DataOutputStream(traceBuffer);
      }
      catch (IOException ex) {
        // All three are cleared together so that writeTrace skips writing.
        traceFileStream = null;
        traceBuffer = null;
        traceOutput = null;
        Debug.logDefault("Error .. " + ex.toString());
      }
    }

    // check show stack trace
    if (System.getProperty("showstack") != null) {
      Debug.showStack = true;
      Debug.logDefault("Turning on stack trace output");
    }
  }

  public static synchronized void log(Object o, int levels) {
    // A message passes only when its level is at least the configured level and the configured
    // level is above off. With level 1, all messages at 1 or more show. With level 5, default
    // messages (3) are dropped. Nothing is logged until init sets enabled.
    if (Debug.level > LEVEL_OFF && Debug.enabled && levels >= Debug.level) {
      HeadwayLogger.info(o);
      writeTrace("" + o);
    }
  }

  public static synchronized boolean isEnabled() {
    return Debug.level>LEVEL_OFF && Debug.enabled;
  }
  
  public static synchronized void logAtLevel(Object o, int levels) {
    if (Debug.level > LEVEL_OFF && Debug.enabled && levels >= Debug.level) {
      HeadwayLogger.info(o);
      writeTrace("" + o);
    }
  }

  public static synchronized void logDefault(Object o) {
    log(o, LEVEL_DEFAULT);
  }

  public static synchronized void logMessage(Object o) {
    logAtLevel(o, LEVEL_DEFAULT);
  }

  /**
   * Prints the stack if Debug is enabled and showstack is
   * turned on.
   */
  public static synchronized void printStack(Exception ex) {
    if (Debug.showStack && Debug.enabled) {
      Debug.logDefault("-->SHOWING STACK TRACE OF ASSERTION!");
      HeadwayLogger.logStackTrace(ex);
    }
  }

  /**
   * Asserts that the condition is true.  Prints a stack trace if the
   * assertion fails.
   *
   * @param b the condition
   * @param s a description of the condition
   */
  public static synchronized void assertTrue(boolean b, String s) {
    if (!b) {
      StringBuffer sb = new StringBuffer("-->Debug.assert failed: ");
      if (s != null)
        sb.append(s);

      Debug.logDefault(sb);
      // The new Exception supplies the call stack of the failed assertion.
      Debug.printStack(new Exception());
    }
  }


  private static synchronized void writeTrace(String s) {
    if (traceFileStream != null && traceBuffer != null && traceOutput != null) {
      try {
        // writeBytes keeps only the low byte of each char. Flushing on every line keeps the file
        // current.
        traceOutput.writeBytes(s + "\n");
        traceOutput.flush();
      }
      catch (Exception ex) {
      }
    }
  }

}
