package app.cursor;

/**
 * Timer that always reports zero.
 */
class ZeroTimer {
    /**
     * Both methods return 0, so any time measured with this class is 0.
     */
    static long getStartTime() {
        return 0;
    }

    static long getElapsedTime() {
        return 0;
    }
}
