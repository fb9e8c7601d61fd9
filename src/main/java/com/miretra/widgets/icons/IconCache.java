package com.miretra.widgets.icons;

import com.miretra.logging.HeadwayLogger;
import com.miretra.util.Resources;

import java.awt.Image;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;

/**
 * Loads icons by name from a resource root (usually "/images/" on the class path) and keeps each
 * one, so every icon is read once. A missing icon is reported once and given as null.
 */
public class IconCache implements Palette {

    private final Resources root;

    private final Map icons = new HashMap();

    private final Set missing = new HashSet();

    public IconCache(Resources root) {
        this.root = root;
    }

    public synchronized ImageIcon getIcon(String name) {
        if (name == null) return null;
        ImageIcon icon = (ImageIcon) icons.get(name);
        if (icon == null && !missing.contains(name)) {
            try {
                icon = new ImageIcon(root.getUrl(name));
                icons.put(name, icon);
            } catch (FileNotFoundException e) {
                missing.add(name);
                HeadwayLogger.warning("Icon not found: " + root + name);
            }
        }
        return icon;
    }

    public synchronized ImageIcon getIcon(String name, int width, int height) {
        String key = name + "@" + width + "x" + height;
        ImageIcon icon = (ImageIcon) icons.get(key);
        if (icon == null) {
            ImageIcon full = getIcon(name);
            if (full == null) return null;
            icon = new ImageIcon(full.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH));
            icons.put(key, icon);
        }
        return icon;
    }
}
