package com.miretra.seaview.help;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * HTML editor kit that keeps its own style sheet instead of the shared one
 * 
 */
public class StyledHtmlKit
extends HTMLEditorKit {

    /**
     * Each kit starts with its own empty sheet. HTMLEditorKit otherwise shares one default sheet,
     * so rules added here would leak into every other kit.
     */
    private StyleSheet styles = new StyleSheet();

    @Override
    public void setStyleSheet(StyleSheet sheet) {
        styles = sheet;
    }

    @Override
    public StyleSheet getStyleSheet() {
        return styles;
    }
}
