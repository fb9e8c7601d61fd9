package com.miretra.util;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of text in columns: each cell starts at its column position, and the gaps are filled
 * with the padding character. Cells that run past the next column's position push it along by
 * one padding character.
 */
public class TextTable {

  private final int width;
  private char padding = ' ';
  private final List cells = new ArrayList();
  private final List positions = new ArrayList();

  /**
   * @param width the width the line is padded to
   */
  public TextTable(int width) {
    this.width = width;
  }

  public void setPadding(char padding) {
    this.padding = padding;
  }

  /**
   * Adds a cell starting at the given column position.
   */
  public void addColumn(String text, int position) {
    cells.add(text);
    positions.add(new Integer(position));
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < cells.size(); i++) {
      int pos = ((Integer) positions.get(i)).intValue();
      if (sb.length() > 0 && sb.length() >= pos)
        sb.append(padding);
      while (sb.length() < pos)
        sb.append(padding);
      sb.append(String.valueOf(cells.get(i)));
    }
    while (sb.length() < width)
      sb.append(padding);
    // trailing padding spaces carry nothing
    int end = sb.length();
    while (padding == ' ' && end > 0 && sb.charAt(end - 1) == ' ')
      end--;
    return sb.substring(0, end);
  }
}
