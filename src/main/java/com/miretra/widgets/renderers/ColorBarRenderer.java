package com.miretra.widgets.renderers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Displays one or more values as a color bar. If the cell object is not a Double
 * or an array of Doubles, an empty bar is shown.
 */
public class ColorBarRenderer extends JPanel implements TableCellRenderer {

    /**
     * One colour per value index. Indexes past the end are painted black.
     */
    private final Color[] colors;
    
    private static final Double[] DEFAULT_VALUES = new Double[] { new Double(0) };
    private static final int LEFT_INSET = 2;
    
    /**
     * One panel paints every cell, so these values are replaced on each render call.
     */
    private Double[] values = DEFAULT_VALUES;
    
    public ColorBarRenderer(Color colour) {
        this(new Color[] { colour });
    }
    
    public ColorBarRenderer(Color colour1, Color colour2) {
        this(new Color[] { colour1, colour2 });
    }
    
    public ColorBarRenderer(Color[] colors) {
        this.colors = colors;
    }
    
    /**
     * Expects <code>value</code> to be a Double between 0 and 1, representing how much of 
     * the cell should be coloured in.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        
        // Anything other than a Double or Double[] shows a single zero bar, which fills nothing.
        if(value instanceof Double[]) 
            values = (Double[]) value;
        else if(value instanceof Double)
            values = new Double[] { (Double) value };
        else
            values = DEFAULT_VALUES;
        
        return this;
        
    }
    
    protected void paintComponent(Graphics g) {
        
        Graphics2D g2d = (Graphics2D)g;
        
        // Width left after a 2-pixel inset on each side. A 104-pixel cell gives a 100-pixel scale.
        int w = getWidth() - (LEFT_INSET * 2);
        int h = getHeight();
        
        for(int i = 0; i < values.length; i++) {
        
            Double value = values[i];
            
            // Null or out-of-range values are skipped. Every bar starts at the left inset, so
            // later bars paint over earlier ones.
            if(value != null && value >= 0 && value <= 1) {
    
                int x = LEFT_INSET;
                // Rounded up: 0.301 of 100 pixels fills 31.
                int wi = (int) Math.ceil(w * value);
                
                // a drawn bar may have its width adjusted
                if (wi > 0) wi = adjustWidth(wi, i);
    
                
                Paint p = i >= colors.length ? Color.BLACK : colors[i];
                g2d.setPaint(p);
                g2d.fillRect(x, 0, wi, h);
            
            }
    
        }
    
    }
    
    // currently returns the width unchanged
    private int adjustWidth(int width, int valueIndex) {
        return width;
    }

}
