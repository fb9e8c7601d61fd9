package app.cursor;

import java.util.List;

/**
 * Runs lists of tasks.
 */
public interface TaskRunner {
    /**
     * Runs every task in the list; the thread pool runner returns only after all have finished.
     */
    void runAll(List tasks);

    void shutdown();

}
