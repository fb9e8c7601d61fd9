package app.layout2;

/**
 * Holds the debug flag that the loops of {@link OrganicLayouter} test: when set, each loop stops
 * after its first pass.
 */
public class k {
    public static boolean a;
}
