package com.miretra.foundation.layering;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * An item that can be selected in a diagram: a cell or an override between two cells. It also
 * holds the borders and fonts items are drawn with.
 */
public abstract class LayerRule extends Node {

	public static final Border BORDER_NONE = BorderFactory.createEmptyBorder(2, 2, 2, 2);

	public static final Border BORDER_SELECTED = BorderFactory.createLineBorder(Color.BLUE, 2);

	public static final Border BORDER_HIGHLIGHTED = BorderFactory.createLineBorder(Color.ORANGE, 2);

	public static final Border BORDER_SELECTED_HIGHLIGHTED = BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(Color.ORANGE, 1), BorderFactory.createLineBorder(Color.BLUE, 1));

	public static final Font PLAIN_FONT = new Font("Dialog", Font.PLAIN, 11);

	public static final Font BOLD_FONT = PLAIN_FONT.deriveFont(Font.BOLD);
}
