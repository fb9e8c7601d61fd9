/*
 * Prints job progress to a stream. The description is printed on start, a dot is printed at each
 * of ten evenly spaced milestones, and the elapsed milliseconds are printed on finish.
 */
package com.miretra.util.job;

import java.io.PrintStream;
import java.text.NumberFormat;

public class ConsoleProgressListener implements JobListener {

    protected final PrintStream out;

    public ConsoleProgressListener() {
        this(System.out);
    }

    private Milestones milestones = null;
    long startTime = 0;

    public ConsoleProgressListener(PrintStream out) {
        this.out = out;
    }

    public void onStarted(JobEvent event) {
        out.print(event.getDescription());
        startTime = System.currentTimeMillis();
    }

    public void onFinished(JobEvent event) {
        // Elapsed time is measured from startTime, which onStarted sets and which onProgressStart
        // sets by calling onStarted.
        final long time = System.currentTimeMillis() - startTime;
        out.print(" (");
        out.print(FORMAT.format(time));
        out.println(" ms)");
    }

    public void onProgressStart(ProgressJob job) {
        onStarted(job);
        milestones = new Milestones(job, 10);
    }

    public void onProgressEnd(ProgressJob job) {
        onFinished(job);
        milestones = null;
    }

    public void onProgress(ProgressJob event) {
        // Needs onProgressStart to have run first, because that call creates milestones and
        // onProgressEnd clears them.
        if (milestones.advance())
            out.print(".");
    }

    private static final NumberFormat FORMAT = NumberFormat.getInstance();

}
