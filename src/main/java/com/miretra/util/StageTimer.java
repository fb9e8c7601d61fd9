/*
 * Times named, nestable stages and prints a table of total time, average time and hit count for
 * each. startStage pushes a depth-qualified name onto a stack and starts the matching Stage, and
 * endStage pops that name and stops it, so calls must pair up last-in-first-out. Stages are kept
 * in a map under that qualified name and add up their time across repeated runs.
 */
package com.miretra.util;

import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Provides a simple way to benchmark a program at different stages
 * 
 */
public class StageTimer {

  /**
   * Shared by every instance; each report value is right-aligned to this many characters.
   */
  public static int columnWidth = 25;

  private int idCounter = 0;
  private HashMap stages = new HashMap();
  private Stack stageStack = new Stack();

  /**
   * Prints a timing report on the stages
   */
  public void report(PrintStream out) {
    out.println("#####################################################################################################");
    printPadded(out, "Stage Name", columnWidth);
    printPadded(out, "Total Time", columnWidth);
    printPadded(out, "Average Time", columnWidth);
    printPadded(out, "#Hits", columnWidth);
    out.println();
    out.println("-----------------------------------------------------------------------------------------------------");

    List stages = getStages();

    for (Iterator iter = stages.iterator(); iter.hasNext();) {
      Stage st = (Stage) iter.next();

      printPadded(out, st.getName(), columnWidth);
      printNumber(out, new Long(st.getTotalTime()), columnWidth);
      printNumber(out, new Double(st.getAverageTime()), columnWidth);
      printNumber(out, new Long(st.getHits()), columnWidth);

      out.println();
    }

    out.println("#####################################################################################################");
  }

  /**
   * Resets the timer, clears all stages and their timings
   */
  public void reset() {
    stages.clear();
    stageStack.clear();
  }

  /**
   * Returns the stages in sorted order
   */
  public List getStages() {
    List sortedStages = new ArrayList();
    sortedStages.addAll(stages.values());
    Collections.sort(sortedStages);
    return sortedStages;
  }

  /**
   * Signals the start of a new stage
   */
  public void startStage(String name) {
    // The current depth is appended, so "load" started at top level becomes "load.0" and "parse"
    // started inside it becomes "parse.1"; the same name at another depth is timed as a separate
    // stage.
    Object stageName = stageStack.push(name + "." + stageStack.size());
    getStage(stageName.toString()).start();
  }

  /**
   * Signals the end of the last stage
   */
  public void endStage() {
    // Pops the innermost open stage; with nothing open, Stack throws EmptyStackException.
    Object stageName = stageStack.pop();
    getStage(stageName.toString()).stop();
  }

  private Stage getStage(String stageName) {
    if (stageName == null)
      throw new RuntimeException("stage name cannot be null");

    Stage st = (Stage) stages.get(stageName);
    if (st == null) {
      // Ids come from a per-timer counter, so they record the order in which stages were first
      // seen.
      st = new Stage(++idCounter, stageName);
      stages.put(stageName, st);
    }

    return st;
  }

  private void printNumber(PrintStream out, Number n, int columnWidth) {
    // Uses the default locale's grouping and fraction rules, so 12345 may print as "12,345" and
    // averages keep at most three decimals.
    printPadded(out, NumberFormat.getInstance().format(n), columnWidth);
  }

  private void printPadded(PrintStream out, String s, int columnWidth) {
    int slen = s.length();
    // Left-pads to right-align; a string longer than the column is printed in full, which pushes
    // the later columns right.
    while (slen < columnWidth) {
      out.print(" ");
      ++slen;
    }
    out.print(s);
  }

  public class Stage implements Comparable {

    final int id;
    private String name;
    private long totalTime = 0;
    private long hits = 0;
    private long startTime = 0;

    public Stage(int id, String name) {
      this.id = id;
      this.name = name;
    }

    public void start() {
      startTime = System.currentTimeMillis();
    }

    public void stop() {
      long endTime = System.currentTimeMillis();
      totalTime += (endTime - startTime);
      ++hits;
    }

    public String getName() {
      return name;
    }

    public long getTotalTime() {
      return totalTime;
    }

    public double getAverageTime() {
      // A stage that was started but never stopped has zero hits, giving 0.0/0, which is NaN.
      return (double) totalTime / hits;
    }

    public long getHits() {
      return hits;
    }

    public int compareTo(Object o) {
      // Orders by id, which is creation order; non-Stage arguments compare as equal.
      if (o instanceof Stage) {
        if (id < ((Stage) o).id)
          return -1;
        else if (id > ((Stage) o).id)
          return 1;
      }
      return 0;
    }

  }

}
