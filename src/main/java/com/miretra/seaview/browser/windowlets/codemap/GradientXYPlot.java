/*
 * Replaces the plot's background fill with a fixed GradientPaint and keeps all other XYPlot
 * behaviour; both fillBackground overloads end in the two-argument one.
 */
package com.miretra.seaview.browser.windowlets.codemap;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;

/**
 * XY plot whose background is filled with a green-to-red gradient.
 */
public class GradientXYPlot extends XYPlot {
	private static final long serialVersionUID = -135298702678478690L;

	/**
	 * The gradient runs from (0,300) to (300,0) in user space and is not scaled to the plot area,
	 * so on larger plots the pixels beyond those end points take the pure end colours.
	 */
	private Paint m_gradientPaint = new GradientPaint(0F, 300F, Color.GREEN,
			300F, 0F, Color.RED);


	
	public GradientXYPlot() 
	{
		super();
	}

	public GradientXYPlot(XYDataset dataSet, ValueAxis xAxis, ValueAxis yAxis,
			XYItemRenderer renderer) {
		super(dataSet, xAxis, yAxis, renderer);

	}

	/**
	 * Orientation is ignored, so horizontal and vertical plots get the same gradient.
	 */
	protected void fillBackground(Graphics2D graf, Rectangle2D area,
			PlotOrientation orientation) {
		this.fillBackground(graf, area);
	}

	protected void fillBackground(Graphics2D g2, Rectangle2D area) {
		g2.setPaint(this.m_gradientPaint);
		g2.fill(area);
	}

}
