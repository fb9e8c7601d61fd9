/*
 * Plots a path of points as a blue spline over fixed 0–100 axes, each point giving a cycle
 * percentage on x and a complexity percentage on y, with a numbered text listing below the chart.
 * Callers fill the shared points list through reset, clearPoints, setInitialPoint and addPoint,
 * then call run. run puts the initial point at the front, rebuilds the series and the text, and
 * moves the "O" cursor annotation onto the first point. The tooltip generator reads labels from
 * that same list by item index.
 */
package com.miretra.seaview.browser.windowlets.codemap;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYSplineRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class CycleComplexityPanel extends JPanel implements Runnable {

    
    private static final long serialVersionUID = 3912789708716684918L;
    /**
     * One unnamed series sits inside the collection, and the renderer colours series 0, so every
     * plotted point shares the blue line.
     */
    private XYSeries series = new XYSeries("");
    private XYSeriesCollection dataset = new XYSeriesCollection(series);
    private XYSplineRenderer renderer = new XYSplineRenderer();

    private JFreeChart chart;
    private ChartPanel  chartPanel;
    private XYPlot plot;
    private NumberAxis cycleAxis = new NumberAxis("% Cycle");
    private NumberAxis complexityAxis = new NumberAxis("% Complex");
    
    
    /**
     * Annotation positions are data coordinates, so on the 0–100 axes these captions sit near the
     * top-right and bottom-left corners; the cursor starts parked at (100, 100).
     */
    private XYTextAnnotation unstructuredLabel = new XYTextAnnotation("UNSTRUCTURED", 80, 90);
    private XYTextAnnotation structuredLabel = new XYTextAnnotation("STRUCTURED", 20, 10);
    private XYTextAnnotation cursorLabel = new org.jfree.chart.annotations.XYTextAnnotation("O", 100, 100);
    
    private List points = new ArrayList();
    private ScaleEntry initialPoint = null;
    private JTextArea textArea = new JTextArea(10, 10);

   public CycleComplexityPanel() {
       
        renderer.setBaseToolTipGenerator(new ComplexityTooltipGenerator());
        
        // Renderers setup.

        renderer.setSeriesPaint(0, Color.BLUE);

        plot = new GradientXYPlot(dataset, cycleAxis, complexityAxis, renderer);       

        chart= new JFreeChart(plot);
        chart.setBackgroundPaint(Color.white);
        chart.removeLegend();

        // The six size arguments are all 300, so the chart is laid out at 300 by 300 and scaled to
        // the panel; the property editor is off while save, print, zoom and tooltips are on.
        chartPanel = new ChartPanel (chart, 300, 300, 300, 300, 300, 300, true, false, true, true, true, true);

        
       
        setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
        add(chartPanel);
        add(new JScrollPane(textArea));
        setBackground(Color.white);
        
        // Besides hiding gridlines and minor ticks, this fixes the major tick unit at 50, so each
        // axis shows only 0, 50 and 100.
        setGridVisible(false);
        
        addAnnotations();
        
        
        setRanges(0.0,100.0);
        
        cursorLabel.setFont(new Font("Sans Serif", Font.PLAIN, 16));
        
//      the chart panel is by default OPAQUE, but we want it to be transparent
        chartPanel.setOpaque(false);
     }

    private void setGridVisible(boolean visible) {
        plot.setDomainGridlinesVisible(visible);
        plot.setRangeGridlinesVisible(visible);
        cycleAxis.setMinorTickMarksVisible(visible);
        cycleAxis.setTickUnit(new NumberTickUnit(50.0));
        complexityAxis.setMinorTickMarksVisible(visible);
        complexityAxis.setTickUnit(new NumberTickUnit(50.0));
    }

    private void addAnnotations() {
        renderer.addAnnotation(structuredLabel);
        renderer.addAnnotation(unstructuredLabel);
        renderer.addAnnotation(cursorLabel);
    }

    private void setRanges(double start, double end) {
        
        cycleAxis.setRange(start,end);
        complexityAxis.setRange(start,end);
        
    }
    
    /**
     * Unlike clearPoints, which keeps the initial point for the next run to reinsert, this also
     * forgets it and reapplies the 0–100 ranges.
     */
    public void reset() {
        initialPoint = null;
        points.clear();
        setRanges(0.0,100.0);
    }
    
    public void clearPoints() {
        points.clear();
    }
    
    public void setInitialPoint(double x, double y) {
        initialPoint = new ScaleEntry(x, y, "Initial");
    }
    
    
    public void addPoint(ScaleEntry entry) {
        points.add(entry);
    }
    
    public void run() {
        series.clear();
        
        // Comparing by identity with the first element stops a double insert: after one run the
        // initial point already sits at index 0, while after clearPoints the list is empty and it
        // goes back in.
        if (initialPoint != null && (points.isEmpty() || points.get(0) != initialPoint)) {
            points.add(0,initialPoint);
        }
        // The cursor follows the first entry, which is the initial point whenever one is set; with
        // nothing to plot it returns to (100, 100).
        if (points.size() > 0) {
            cursorLabel.setX(((ScaleEntry)points.get(0)).getXScale());
            cursorLabel.setY(((ScaleEntry)points.get(0)).getYScale());
        } else {
            cursorLabel.setX(100);
            cursorLabel.setY(100);            
        }
        
        StringBuffer buff = new StringBuffer();
        int i = 1;
        for (Iterator iter = points.iterator(); iter.hasNext();) {
            ScaleEntry entry = (ScaleEntry) iter.next();
            series.add(entry.getXScale(), entry.getYScale());
            buff.append((i++) + " X(Cycle) " + entry.getXScale() + " : Y(Complex) " + entry.getYScale() + " " + entry.getLabel() + "\n");
        }
        
        textArea.setText(buff.toString());
     }
    
    
    /**
     * Inner class to find the label of a point for its tooltip.
     */
    class ComplexityTooltipGenerator implements org.jfree.chart.labels.XYToolTipGenerator {

        /**
         * The series index is ignored; an empty list or an item index beyond the list gives an
         * empty tooltip.
         */
        public String generateToolTip(XYDataset dataset, int series, int item) {
            
            if (points.isEmpty()) return "";
            if (points.size() <= item) return "";
            
            return ((ScaleEntry)(points.get(item))).getLabel();
        }
        
    }

}
