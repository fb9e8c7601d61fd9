/*
 * Runs a counting job of twenty steps through an executor whose listener records each reported
 * completed count, then checks that a finished job refuses a second run. A MemoryGuard built from
 * Limits that cancel the job when progress starts turns the next run into a JobCancelledException.
 * A PseudoJob refuses to be cancelled.
 */
package com.miretra.util.job;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs run once, report progress, can be cancelled, and are stopped by the memory guard. */
class JobTest {

  static class CountJob extends Job {
    CountJob() {
      super("count", true, false);
    }

    protected Object execute() throws Exception {
      ProgressJob p = new ProgressJob(this, "counting", 20);
      fireProgressStart(p);
      for (int i = 0; i < 20; i++) {
        // Checking for interruption at each step is where a cancel takes effect, as the guarded
        // run below shows.
        checkInterrupted();
        fireProgress(p, true);
      }
      fireProgressEnd(p);
      return "done";
    }
  }

  @Test
  void runsWithProgressCancelAndMemoryGuard() throws Exception {
    final List seen = new ArrayList();
    AbstractJobExecutor executor = new AbstractJobExecutor(false) {
    };
    executor.addProgressListener(new NullJobListener() {
      public void onProgress(ProgressJob event) {
        seen.add(Integer.valueOf(event.getCompleted()));
      }
    });
    CountJob job = new CountJob();
    assertEquals("done", executor.run(job));
    assertEquals(20, ((Integer) seen.get(seen.size() - 1)).intValue());
    // Trace: twenty calls to fireProgress reach the listener as ten events, and the last of them
    // reports 20 completed.
    assertEquals(10, seen.size());
    // A job that has already run throws IllegalStateException when run again.
    assertThrows(IllegalStateException.class, () -> job.run());

    final CountJob guarded = new CountJob();
    guarded.addListener(new MemoryGuard(new Limits() {
      public double getThreshold() {
        return -Double.MAX_VALUE;
      }

      public int getGcLimit() {
        return 0;
      }

      // Cancelling as progress starts makes the first checkInterrupted in execute throw.
      public void onProgressStart(ProgressJob pj) {
        pj.getJob().cancel();
      }
    }));
    assertThrows(JobCancelledException.class, () -> guarded.run());
    assertTrue(guarded.isCancelled());
    // A PseudoJob throws UnsupportedOperationException when cancelled.
    assertThrows(UnsupportedOperationException.class, () -> new PseudoJob("p", false, false).cancel());
  }
}
