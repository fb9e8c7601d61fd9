package com.miretra.assemblies.seaview;

import com.miretra.foundation.model.Element2;
import com.miretra.util.keys.Keyed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The icon of an item in the views: the language pack's image for it, with a corner mark for
 * containers and assemblies when the hints ask for one. Icons are shared through their cache key.
 */
public class LabelHelper implements Icon, Keyed {

	public static final int LEAF = 0, CONTAINER = 1, ASSEMBLY = 2;

	/** Hint bit: mark containers and assemblies. */
	public static final int HINT_MARK_CONTAINERS = 1;

	private static final int SIZE = 16;

	private final ImageIcon raw;
	private final int type;
	private final int hints;

	public LabelHelper(ImageIcon raw, int type, int hints) {
		this.raw = raw;
		this.type = type;
		this.hints = hints;
	}

	public static int getLabelType(Element2 e) {
		if (e.isAssembly())
			return ASSEMBLY;
		return e.isContainer() ? CONTAINER : LEAF;
	}

	/**
	 * @return the key under which the same image, type and hints are shared, or null if there is
	 *         no image
	 */
	public String getCacheKey() {
		if (raw == null)
			return null;
		String image = raw.getDescription() != null ? raw.getDescription() : String.valueOf(System.identityHashCode(raw.getImage()));
		return image + "#" + type + "#" + hints;
	}

	public Object getKey() {
		return getCacheKey();
	}

	public int getIconWidth() {
		return raw != null ? raw.getIconWidth() : SIZE;
	}

	public int getIconHeight() {
		return raw != null ? raw.getIconHeight() : SIZE;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (raw != null)
			raw.paintIcon(c, g, x, y);
		if (type != LEAF && (hints & HINT_MARK_CONTAINERS) != 0) {
			g.setColor(type == ASSEMBLY ? Color.BLUE : Color.GRAY);
			g.fillRect(x + getIconWidth() - 4, y + getIconHeight() - 4, 4, 4);
		}
	}
}
