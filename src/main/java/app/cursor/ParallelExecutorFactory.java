/*
 * Supplies TaskRunners that execute a list of Runnables concurrently on a thread pool sized to the
 * processor count, blocking until they finish. Each createTaskRunner call builds a new runner with
 * its own pool. runAll submits every task wrapped in a FutureTask, then waits on them in
 * submission order. shutdown releases the pool, after which that runner cannot be used again.
 */
package app.cursor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

/**
 *
 * Creates <code>TaskRunner</code> instances using a <code>ThreadPool</code>
 * of size <code>Runtime.availableProcessors</code>.
 *
 */
public class ParallelExecutorFactory extends TaskRunnerFactory {
    public static final TaskRunnerFactory DEFAULT = new ParallelExecutorFactory();

    @Override
    public TaskRunner createTaskRunner() {
        return new ThreadPoolTaskRunner();
    }

    /**
     * TaskRunner that runs tasks on a fixed size thread pool of daemon threads.
     */
    private static class ThreadPoolTaskRunner implements TaskRunner {
        private ExecutorService executor;

        ThreadPoolTaskRunner() {
            executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new DaemonThreadFactory());
        }

        public void runAll(List tasks) {
            ArrayList futureTasks = new ArrayList();
            for (Iterator it = tasks.iterator(); it.hasNext();) {
                Runnable task = (Runnable) it.next();
                // The FutureTask wrapper lets get() report a task's exception as an
                // ExecutionException; the Boolean.TRUE result value is never read.
                FutureTask future = new FutureTask(task, Boolean.TRUE);
                futureTasks.add(future);
                executor.execute(future);
            }
            // await
            for (Iterator iter = futureTasks.iterator(); iter.hasNext();) {
                FutureTask future = (FutureTask) iter.next();
                try {
                    // Waits in list order. The first failure or interruption is rethrown as a
                    // RuntimeException, and later tasks are not waited for, though they may keep
                    // running.
                    future.get();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                } catch (ExecutionException e) {
                    throw new RuntimeException(e);
                }
            }
        }


        public void shutdown() {
            executor.shutdown();
            // After this, any further runAll or shutdown call on this runner throws
            // NullPointerException.
            executor = null;
        }

        static class DaemonThreadFactory implements ThreadFactory {
            private final ThreadFactory delegate;

            DaemonThreadFactory() {
                delegate = Executors.defaultThreadFactory();
            }

            public Thread newThread(Runnable runnable) {
                final Thread newThread = delegate.newThread(runnable);
                // Daemon threads do not keep the JVM alive, even if a runner is never shut down.
                newThread.setDaemon(true);
                return newThread;
            }


        }
    }
}
