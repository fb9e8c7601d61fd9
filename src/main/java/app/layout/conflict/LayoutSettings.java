package app.layout.conflict;

/**
 * Switches shared by the label placement classes.
 */
final class LayoutSettings {

    /** When set, the placement loops stop early; off by default. */
    static boolean trace;

    private LayoutSettings() {
    }
}
