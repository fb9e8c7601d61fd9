package app.layout;

/**
 * Bit flags for the sides of a node.
 */
public interface SideFlags {
    byte TOP = 1;
    byte BOTTOM = 2;
    byte RIGHT = 4;
    /**
     * TOP | BOTTOM | RIGHT, that is 1 + 2 + 4.
     */
    byte TOP_BOTTOM_RIGHT = 7;
    byte LEFT = 8;
    byte CENTER = 16;
    byte CORNER = 32;
    /**
     * LEFT | CENTER | CORNER, that is 8 + 16 + 32.
     */
    byte SIDE_MASK = 56;
    byte NONE = 0;
}
