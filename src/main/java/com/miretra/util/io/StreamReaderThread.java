package com.miretra.util.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A thread that reads a stream, such as the output of a child process, line by line until it ends
 * and hands each line, with the thread's prefix, to {@link #processLine}.
 */
public abstract class StreamReaderThread extends Thread {

  private final InputStream input;
  private String prefix = "";

  public StreamReaderThread(InputStream input) {
    this.input = input;
    setDaemon(true);
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  protected abstract void processLine(String prefix, String line);

  @Override
  public void run() {
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(input));
      for (String line = reader.readLine(); line != null; line = reader.readLine())
        processLine(prefix, line);
    } catch (IOException ex) {
      processLine(prefix, "Stream closed: " + ex.getMessage());
    }
  }
}
