/*
 * Builds a JFreeChart time-series chart from an XML element. The constructor reads the chart
 * options and turns each "series" child into a Series, whose "entry" children become DataPoints
 * carrying a value, a label and a parsed date. createChart converts every Series into a per-minute
 * TimeSeries and adds the non-empty ones to one dataset. It colours them with the series' own
 * colours, or with the shared palette if any added series lacks one. Width and height are kept for
 * callers but are not used to build the chart.
 */
package com.miretra.seaview.pages.presenter;

import com.miretra.util.ColorParser;
import com.miretra.util.options.Options;
import com.miretra.util.xml.XmlUtil;

import java.awt.Color;
import java.awt.Paint;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jfree.chart.ChartColor;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class TimeSeriesChart {
	/**
	 * Fallback colours, picked by a series' position in the dataset and reused cyclically once
	 * exhausted.
	 */
	public static Paint[] palette = {
		ChartColor.DARK_CYAN, ChartColor.DARK_MAGENTA, 
		Color.orange, ChartColor.DARK_YELLOW, ChartColor.DARK_GREEN, 
		Color.gray, Color.pink, Color.green,
		Color.cyan, Color.magenta, Color.darkGray,
		ChartColor.DARK_RED,
		ChartColor.DARK_BLUE, ChartColor.VERY_DARK_GREEN, ChartColor.VERY_DARK_YELLOW,
		ChartColor.VERY_DARK_MAGENTA, ChartColor.VERY_DARK_CYAN, ChartColor.VERY_LIGHT_RED,
		ChartColor.VERY_LIGHT_BLUE,
		ChartColor.VERY_LIGHT_GREEN, ChartColor.VERY_LIGHT_YELLOW, ChartColor.VERY_LIGHT_MAGENTA,
		ChartColor.VERY_LIGHT_CYAN, Color.lightGray,
		ChartColor.LIGHT_RED, ChartColor.LIGHT_BLUE, ChartColor.LIGHT_GREEN, ChartColor.LIGHT_YELLOW,
		ChartColor.LIGHT_MAGENTA, ChartColor.LIGHT_CYAN
	};
            

    private String name; // chart name
    private int width;  // pixel width of the chart
    private int height;  // pixel height of the chart
    private String labelX;
    private String labelY; 
    /**
     * Only the value "integer" changes anything: toTimeSeries then truncates each value to an int.
     */
    private String valueType;

    private final Series[] series;

	public TimeSeriesChart(Element root) throws Exception {

		Options x = new Options(root);
        name = x.get("name");
        width = x.getInt("width", 300);
        height = x.getInt("height", 300);
		labelX = x.get("label-x");
		labelY = x.get("label-y");
		valueType = x.get("values");

		List<Element> seriesElements = root.getChildren("series");
		series = new Series[seriesElements.size()];
		for (int i=0; i<seriesElements.size(); i++) {
			Element ea = seriesElements.get(i);
			series[i] = new Series(ea, i);
		}
	}
    
    public String getName() {
    	return name;
    }
    
    public int getWidth() {
    	return width;
    }
    
    public int getHeight() {
    	return height;
    }
    
    public void setName(String _name) {
    	name = _name;
    }
    
    public void setWidth(int _width) {
    	width = _width;
    }
    
    public void setHeight(int _height) {
    	height = _height;
    }

	public JFreeChart createChart() {

		TimeSeriesCollection dataset = new TimeSeriesCollection();
		List<Paint> paints = new ArrayList<Paint>();
		for (int i=0; i<series.length; i++) {
			TimeSeries timeSeries = series[i].toTimeSeries();
			// Series with no dated entries are skipped, so dataset positions can fall behind
			// series positions; paints is filled in dataset order to stay aligned with them.
			if (timeSeries != null) {
				dataset.addSeries(timeSeries);
				if (series[i].color == null) {
					// One added series without a colour discards the whole list, so every series
					// falls back to the palette; e.g. three series where only the second lacks a
					// colour get the first three palette entries.
					paints = null;
				}
				else {
					if (paints != null) {
						paints.add(series[i].color);
					}
				}
			}
		}

		// No title is set; legend, tooltips and URLs are switched on.
		JFreeChart chart = ChartFactory.createTimeSeriesChart(null, labelX, labelY, dataset, true, true, true);
		XYPlot plot = (XYPlot) chart.getPlot();

		for (int i=0; i<plot.getSeriesCount(); i++) {
			plot.setRenderer(i, new StandardXYItemRenderer(3));
			plot.getRenderer().setSeriesPaint(i, getSeriesPaint(paints, i));
		}

		return chart;
	}

    private Paint getSeriesPaint(List<Paint> paints, int seriesIndex) {
    	Color seriesPaint = null;
    	try {
    		// A null list makes size() throw, and the catch below turns that, or a non-Color
    		// entry, into the palette fallback.
    		if (seriesIndex < paints.size()) {
    			seriesPaint = (Color)paints.get(seriesIndex);
    		}
    	}
    	catch (Exception e) {
    		
    	}
    	if (seriesPaint != null) {
    		return seriesPaint;
    	}
    	
    	// With 30 palette entries the index is taken modulo 30, so index 30 maps back to the first
    	// colour.
    	return palette[seriesIndex % palette.length];
	}

    public class DataPoint {
    	private final EntryLabel label;
    	final double value;

		/**
		 * A missing "value" attribute or non-numeric text throws here, and the Series constructor
		 * then drops the entry.
		 */
		DataPoint(Element ea) throws NumberFormatException {
    		this(ea, new EntryLabel(ea));
    	}

		DataPoint(Element ea, EntryLabel _label) throws NumberFormatException {
			label = _label;
    		value = Double.parseDouble(ea.getAttributeValue("value"));
    	}
		
		public double getValue() {
			return value;
		}
		
		public String getLabel() {
			return label.label;
		}
		
		public Date getDate() {
			return label.date;
		}
    }
    
    /**
     * Reads an entry's label and its "date" attribute in the pattern month/day/two-digit year with
     * 12-hour time and an AM/PM marker; a missing or unparsable date leaves date null, and such
     * entries are later left out of the chart.
     */
    private class EntryLabel {
    	final String label;
    	final Date date;
    	EntryLabel(Element ea) {
    		label = ea.getAttributeValue("label");
            Date d = null;
            try {
    		    d = new SimpleDateFormat("MM/dd/yy hh:mm a").parse(ea.getAttributeValue("date"));
            }
            catch (Exception e) {
            	
            }
    		date = d;
    	}
    }
    
    public class Series {
        final String name;
        final int index;
        final java.awt.Color color;

        final List<DataPoint> entries = new ArrayList<DataPoint>();
    	
		Series(Element elm, int idx) {
			index = idx;
     		name = XmlUtil.getRequiredAttribute(elm, "name").getValue();
     		// A null colour here is what makes createChart fall back to the palette for every
     		// series.
     		color = ColorParser.parseColor(elm.getAttributeValue("color"));
    		Iterator it = elm.getChildren("entry").iterator();
			while (it.hasNext()) {
				try {
					DataPoint ep = new DataPoint((Element)it.next());
					entries.add(ep);
				}
				catch (Exception e) {
					// ignore invalid entries
				}
			}
    	}
        
        public String getName() {
        	return name;
        }
        
        public Color getColor() {
        	return color;
        }
        
        public int getEntryCount() {
        	return entries.size();
        }
        
        public DataPoint getEntry(int index) {
        	return entries.get(index);
        }
        
        /**
         * Collects values in a map keyed by minute, so several entries within one minute collapse
         * to the one visited last. The map is then copied into a TimeSeries named after the
         * series.
         */
        public TimeSeries toTimeSeries() {
        	Map<Minute, Number> minDataMap = new HashMap<Minute, Number>();
			for (int j=0; j<getEntryCount(); j++) {
				DataPoint ep = getEntry(j);
				if (ep.getDate() != null) {
					Number value = new Double(ep.getValue());
					if ("integer".equals(valueType)) {
						// intValue truncates toward zero: 2.9 becomes 2 and -2.9 becomes -2.
						value = new Integer(value.intValue());
					}
					minDataMap.put(new Minute(ep.getDate()), value);				
				}
			}
			
			TimeSeries timeSeries = new TimeSeries(name);
		    Iterator it = minDataMap.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry pairs = (Map.Entry)it.next();
		        timeSeries.add((Minute)pairs.getKey(), (Number)pairs.getValue());
		    }
		    
			if (timeSeries.getItemCount() > 0) {
				return timeSeries;
			}
			
			return null;
    		
    	}
    }
}
