package app.cursor;

import java.util.List;

/**
 * Makes {@link TaskRunner}s. {@link #SEQUENTIAL} runs the tasks one after the other on the
 * calling thread; {@link #parallel()} returns the factory of thread-pool runners.
 */
public abstract class TaskRunnerFactory {

    /** Runs the tasks on the calling thread, in list order. */
    public static final TaskRunnerFactory SEQUENTIAL = new TaskRunnerFactory() {
        public TaskRunner createTaskRunner() {
            return new TaskRunner() {
                public void runAll(List tasks) {
                    for (int i = 0; i < tasks.size(); i++) {
                        ((Runnable) tasks.get(i)).run();
                    }
                }

                public void shutdown() {
                }
            };
        }
    };

    private static TaskRunnerFactory defaultFactory = SEQUENTIAL;

    /** Returns the factory that layouts use unless told otherwise; at first {@link #SEQUENTIAL}. */
    public static TaskRunnerFactory getDefault() {
        return defaultFactory;
    }

    /** Sets the factory that layouts use unless told otherwise. */
    public static void setDefault(TaskRunnerFactory factory) {
        defaultFactory = factory == null ? SEQUENTIAL : factory;
    }

    /** Creates a runner. */
    public abstract TaskRunner createTaskRunner();

    /** Returns the factory of runners that use a thread pool. */
    public static TaskRunnerFactory parallel() {
        return ParallelExecutorFactory.DEFAULT;
    }
}
