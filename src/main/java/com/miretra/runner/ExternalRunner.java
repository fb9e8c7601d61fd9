/*
 * Runs the external command configured on the ModelRunner in the flavor's home directory and
 * copies its standard output and error, line by line, into the log file. If the log file cannot be
 * opened, the output goes to System.err. All work happens in the constructor, which brackets the
 * run with started and finished job events. Two pumper threads share the running process through
 * the process field, and on each line they read they may destroy it if the job was cancelled.
 */
package com.miretra.runner;

import com.miretra.logging.HeadwayLogger;
import com.miretra.util.StreamUtil;
import com.miretra.util.io.StreamReaderThread;
import com.miretra.util.job.Job;
import com.miretra.util.job.JobEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

public class ExternalRunner {

  final ModelRunner config;
  final Job progress;
  final File logFile;


  /**
   * Constructor
   */

  public ExternalRunner(ModelRunner config, Job progress, File logFile) throws Exception {

    this.config = config;
    this.progress = progress;
    this.logFile = logFile;

    JobEvent progressEvent = new JobEvent(progress, "Generating data");
    progress.fireStarted(progressEvent);

    runProcess();

    progress.fireFinished(progressEvent);

  }


  /**
   * Shared with the pumper threads. It is non-null only between exec and the return of waitFor.
   */
  private Process process;


  private void runProcess() throws Exception {

    PrintStream logStream = null;

    try {
      logStream  = new PrintStream(new FileOutputStream(logFile));
    } catch (Exception ex) {
      HeadwayLogger.info("Unable to create log file for runner. Will use standard.err instead");
      // System.err is the fallback target, and the finally block checks for it so that it is never
      // closed.
      logStream = System.err;
    }

    try {
    process = Runtime.getRuntime().exec(config.runnerCommand, null, config.flavor.getHome());

    StreamPumper[] pumpers = {
        new StreamPumper(process.getInputStream(), logStream),
        new StreamPumper(process.getErrorStream(), logStream)
    };

    for (int i = 0; i < pumpers.length; i++) {
      String prefix;
      // Index 0 pumps standard output and index 1 pumps standard error, so each logged line shows
      // its source.
      if (i == 0) prefix = "[Out] "; else prefix = "[Err] ";
      pumpers[i].setPrefix(prefix);
      pumpers[i].start();
    }

    process.waitFor();
    // Cleared after exit so that a late cancellation seen by a pumper does not destroy a process
    // that has already ended.
    process = null;
    // Joining before the finally block lets the remaining buffered output reach the log before the
    // stream is closed.
    for (StreamPumper pumper : pumpers) pumper.join();
    } finally {
    if (logStream != System.err) StreamUtil.closeQuietly(logStream);
    }

  }


  /**
   *  Writes output to printstream
   */

  private class StreamPumper extends StreamReaderThread {

    final PrintStream output;


    StreamPumper(InputStream input, PrintStream output) {
      super(input);
      this.output = output;
    }

    @Override
    protected void processLine(String prefix, String line) {

      // Cancellation is noticed only when a line arrives. A process that prints nothing is not
      // destroyed until it writes or exits.
      if (progress.isCancelled() && process != null)
        process.destroy();

      output.print(prefix);
      output.println(line);

    }

  }

}
