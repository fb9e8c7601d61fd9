package app.cursor;

/**
 * The library's debug log. A message is printed to standard error when its level is at most
 * {@link #level}; by default nothing is printed.
 */
public final class Logger2 {

    /** The highest level that is printed; below 0 nothing is. */
    public static int level = -1;

    private Logger2() {
    }

    /** Logs a message at the given level. */
    public static void log(int msgLevel, Object msg) {
        if (msgLevel <= level) {
            System.err.println(msg);
        }
    }

    /** Logs a message at the given level, naming the class of the object that sends it. */
    public static void log(Object source, int msgLevel, Object msg) {
        if (msgLevel <= level) {
            System.err.println(name(source) + ": " + msg);
        }
    }

    /** Logs a message at level 0. */
    public static void log(Object msg) {
        log(0, msg);
    }

    /** Logs a message at level 0, naming the class of the object that sends it. */
    public static void log(Object source, Object msg) {
        log(source, 0, msg);
    }

    /** Logs a message at level 1. */
    public static void debug(Object source, Object msg) {
        log(source, 1, msg);
    }

    /** Logs a message at level 1. */
    public static void debug(Object msg) {
        log(1, msg);
    }

    /** Logs a warning: level 0. */
    public static void warn(Object msg) {
        log(0, msg);
    }

    /** Logs a trace message: level 2. */
    public static void trace(Object msg) {
        log(2, msg);
    }

    private static String name(Object source) {
        if (source == null) {
            return "null";
        }
        Class c = source instanceof Class ? (Class) source : source.getClass();
        return c.getName();
    }
}
