package com.miretra.widgets.icons;

import javax.swing.ImageIcon;

/**
 * A source of named icons, such as "copy.gif" or "java/class.gif".
 */
public interface Palette {

    /**
     * @return the icon with that name, or null if there is none.
     */
    public ImageIcon getIcon(String name);

    /**
     * @return the icon scaled to the given size, or null if there is none.
     */
    public ImageIcon getIcon(String name, int width, int height);
}
