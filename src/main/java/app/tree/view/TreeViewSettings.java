package app.tree.view;

/**
 * Settings shared by the steps of the layered run.
 */
public class TreeViewSettings {

    /** Loop guard flag; 0 in normal runs. */
    public static int guardFlag;
}
