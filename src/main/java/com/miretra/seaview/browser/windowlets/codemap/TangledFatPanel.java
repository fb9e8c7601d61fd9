/*
 * Draws the path of entries on a tangled-versus-fat percentage graph: a gradient square with
 * corner captions and connected dots, framed by custom-painted axis labels. buildPanel assembles
 * the outer panel with a status label on top, and addCenterComponent puts an extra component in
 * its middle. Callers fill the shared points list, then call run, which puts the initial point in
 * front when no equal entry exists and repaints the graph from that same list.
 */
package com.miretra.seaview.browser.windowlets.codemap;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * TangledFatPanel presents a representation of the values of the scale
 * for the code map items.
 *
 */
public class TangledFatPanel implements Runnable {

    private JPanel mainPanel = new JPanel(new BorderLayout());
    private JLabel tangledLabel = new VerticalScaleLabel("% Tangled", JLabel.CENTER);
    private JLabel fatLabel = new ScaleLabel("% Fat", JLabel.CENTER);
    
    private JPanel graphPanel = new GraphPanel();
    
    private JPanel centerPanel = new JPanel(new BorderLayout());
    /**
     * Outer layout with a 2 px vertical gap: the status label goes on top, mainPanel at the line
     * start, and the optional centre panel in the middle.
     */
    private JPanel outerPanel = new JPanel(new BorderLayout(0,2));
    /**
     * Preferred size of the graph; addCenterComponent reuses its 200 px height so the centre panel
     * lines up with it.
     */
    private Dimension graphSize = new Dimension(200,200);
    private List points = new ArrayList();
    private JLabel statusLabel = new JLabel("", JLabel.CENTER);
    
    private Color textColor = Color.BLACK;

    
    private ScaleEntry initialPoint = null;
    public static final int POINT_SIZE = 4;
    public static final char MARKER = 664;

    /**
     * Both colours have alpha 160, so the gradient stays semi-transparent, shading from green into
     * red-orange.
     */
    private Color startColor = new Color(0, 200, 100, 160);
    private Color endColor = new Color(200, 51, 0, 160);
    
    public TangledFatPanel() {
        
        // The relative constants put the vertical "% Tangled" label on the leading side, "% Fat"
        // underneath and the graph on the trailing side.
        mainPanel.add(tangledLabel, BorderLayout.BEFORE_LINE_BEGINS);
        mainPanel.add(fatLabel, BorderLayout.AFTER_LAST_LINE);
        
        graphPanel.setPreferredSize(graphSize);
        graphPanel.setBorder(BorderFactory.createLineBorder(Color.blue, 0));
        mainPanel.add(graphPanel, BorderLayout.AFTER_LINE_ENDS);
        
        
        statusLabel.addMouseListener( new MouseAdapter() {

            boolean toggled = false;
            
            public void mouseClicked(MouseEvent e) {
                toggled = !toggled;
            }

            public void mouseEntered(MouseEvent e) {
                statusLabel.setForeground(Color.BLUE);
            }

            public void mouseExited(MouseEvent e) {
                statusLabel.setForeground(Color.CYAN);
            }
        
        });
        
        
    }
    
    public JPanel buildPanel() {
        
        statusLabel.setForeground(Color.CYAN);
        outerPanel.add(statusLabel, BorderLayout.BEFORE_FIRST_LINE);
        outerPanel.add(BorderLayout.BEFORE_LINE_BEGINS, mainPanel);
        
        return outerPanel;
    }
        
    /**
     * The centre panel is 240 px wide, and pane goes at the given BorderLayout position inside it,
     * so repeated calls can fill several positions.
     */
    public void addCenterComponent(JComponent pane, String position) {
        
        centerPanel.setPreferredSize(new Dimension(240, graphSize.height));
        centerPanel.add(pane, position);
        outerPanel.add(centerPanel, BorderLayout.CENTER);
    }

    /**
     * Add a new entry point.
     */
    public boolean addPoint(ScaleEntry entry) {
        return points.add(entry);
    }

    /**
     * @return Returns the points.
     */
    public List getPoints() {
        return points;
    }
    
    public void clearPoints() {
        points.clear();
    }
    
    /**
     * The initial point is inserted at the front only when points holds no equal entry; equality is decided by
     * ScaleEntry.equals.
     */
    public void setInitialPoint(double x, double y) {
        initialPoint = new ScaleEntry(x, y, "Initial");
        if (!points.contains(initialPoint)) {    
            points.add(0, initialPoint);
        }
    }
    
    
    public void reset() {
        initialPoint = null;
        points.clear();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        
        // contains relies on ScaleEntry.equals, so an equal entry anywhere in the list, not only
        // at the front, stops the insertion.
        if ((initialPoint != null) && (!points.contains(initialPoint))) {
            points.add(0, initialPoint);
        }
        
        graphPanel.repaint();
        
    }

    /**
     * @param args
     */
    public static void main(String[] args) {

        // Demo frame built on the event dispatch thread; with no points added, only the gradient,
        // captions and axis labels appear.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                
                JFrame f = new JFrame();
                f.setSize(400, 400);
                f.add(new TangledFatPanel().buildPanel());
                f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                f.setVisible(true);
                
            }
            
        });
    }

    /**
     * Replaces JLabel painting entirely with three strings on baseline 12: "0" at the left, "100"
     * 24 px from the right, and the caption starting at mid-width; at a width of 200, "100" lands
     * at x 176 and the caption at x 100.
     */
    class ScaleLabel extends JLabel {
        private String text = "";
        
        public ScaleLabel(String label, int orientation) {
            super(label, orientation);
            text = label;
        }
        
        protected void paintComponent(Graphics g) {

            final Graphics2D g2 = (Graphics2D) g;
            
            
            g2.setPaint(textColor);
            g2.drawString(0+"", 4, 12);
            
            g2.drawString(100+"", getWidth()- 24,12);
            
            g2.drawString(text, getWidth()/2 ,12);

            
        }
    }

    /**
     * The constructor leaves the label text at "AA", so the preferred size comes from that text,
     * and the orientation argument is not used.
     */
    class VerticalScaleLabel extends JLabel {
        private String text = "";
        
        public VerticalScaleLabel(String label, int orientation) {
            text = label;
            setText("AA");
        }
        
        public void paintComponent(Graphics g) {

            final Graphics2D g2 = (Graphics2D) g;
            
            
            g2.setPaint(textColor);
            // After rotating by -90 degrees and translating by (-height, width), a drawing point
            // (x, y) lands at device (y + width, height - x). Caption characters at x = height/3 +
            // 8i therefore form a column two thirds across, starting two thirds down and climbing
            // 8 px each. The digits at height-24, -16 and -8 land 24, 16 and 8 px from the top,
            // reading "100" upward.
            g2.rotate(-Math.PI/2);
            

            g2.translate(-getHeight(), getWidth());

            for (int i = 0; i < text.toCharArray().length; ++i)
            g2.drawChars(text.toCharArray(), i, 1, getHeight()/3+i *8, -getWidth()/3);
            
            g2.drawString(1+"", getHeight()-24, -getWidth()/3);
            g2.drawString(0+"", getHeight()-16, -getWidth()/3);
            g2.drawString(0+"", getHeight()-8, -getWidth()/3);
            
        }

        

    }
    
    class GraphPanel extends JPanel  {

        public GraphPanel() {
            super();
        }

        public GraphPanel(LayoutManager layout) {
            super(layout);
        }

        /* (non-Javadoc)
         * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
         */
        protected void paintComponent(Graphics g) {
            double scaleX;
            double scaleY;
            double scaleFactor = 0.91;
            // Floating-point division, so a 250 px width gives 2.5 pixels per unit.
            scaleX = getWidth()/100.0;
            scaleY = getHeight()/100.0;
            
            Graphics2D g2 = (Graphics2D) g;
            
            // Background will be cleared.
            g2.clearRect(0,0, getWidth(),getHeight());

            RenderingHints rh = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            rh.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            
            g2.setRenderingHints(rh);
            
            // The gradient starts at the panel's left edge, at the bottom, and
            // runs to 60% of the width and 40% of the height.
            g2.setPaint(new GradientPaint(0, getHeight(), startColor, (int) (getWidth()*0.6), (int) (getHeight()*0.4), endColor));
            g2.fillRect(0,0,getWidth(),getHeight());
            
            
            g2.setPaint(Color.BLACK);
            
            // The captions use fixed offsets: bottom-left, and top-right 75 px in from the right
            // edge.
            g2.drawString("Structured", 10, getHeight()-10);
            g2.drawString("Unstructured", getWidth()-75, 20);

            AffineTransform oldTransform = g2.getTransform();
            
            // Points are plotted in a space rotated -90 degrees about the panel centre; the scale
            // that follows shrinks coordinates by 0.91 toward that space's origin before the
            // rotation maps them.
            g2.rotate(-Math.PI/2, getWidth()/2, getHeight()/2);
            
            
            g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            
            ScaleEntry entry = null;
            g2.scale(scaleFactor, scaleFactor);
            for (int i = 0; i < points.size(); ++i) {
                
                entry = (ScaleEntry) points.get(i);
                
                // Every entry gets a 4 by 4 dot centred on it, and from the second entry on a line
                // joins it to the previous one, so the path follows list order.
                g2.fillOval((int)entry.scaleX(scaleX)-2,(int)entry.scaleY(scaleY)-2,4,4);                
                
                if (i > 0) {
                    ScaleEntry lastEntry = (ScaleEntry) points.get(i-1);
                    g2.drawLine((int)lastEntry.scaleX(scaleX),(int)lastEntry.scaleY(scaleY),(int)entry.scaleX(scaleX),(int)entry.scaleY(scaleY));
                }

                // The first entry is overdrawn with an 8 by 8 black dot and the last, when there
                // are at least two, with an 8 by 8 blue one; paint then returns to black for any
                // later entries.
                if (i == 0) {
                    // Initial point
                    g2.fillOval((int)entry.scaleX(scaleX)-4,(int)entry.scaleY(scaleY)-4,8,8);                    
                } else {
                    if (i == points.size()-1) {
                        // Final point
                        g2.setPaint(Color.BLUE);
                        g2.fillOval((int)entry.scaleX(scaleX)-4,(int)entry.scaleY(scaleY)-4,8,8);
                        g2.setPaint(Color.black);
                    }
                }
            }
            
            // Restoring the saved transform keeps the rotation and scale away from whatever is
            // painted after this.
            g2.setTransform(oldTransform);
        }
        /* (non-Javadoc)
         * @see javax.swing.JComponent#getToolTipText(java.awt.event.MouseEvent)
         */
        public String getToolTipText(MouseEvent event) {
            setToolTipText("");
            return "";
        }
    }
}
