package com.miretra.widgets;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.PieSectionEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.Plot;

/**
 * A chart plot whose items can be clicked: a {@link Tracker} on the chart panel reports each click
 * on an item to the plot, which tells its listeners the item's index. {@link #getItem(int)} gives
 * the object behind an index.
 */
public interface PlotTracker {

    /**
     * Hears of clicks on the items of a tracked plot.
     */
    public interface Listener {
        public void onItemClicked(PlotTracker tracker, int item);
    }

    public void addListener(Listener listener);

    public void removeListener(Listener listener);

    /**
     * Tells every listener that the item was clicked.
     */
    public void itemClicked(int item);

    /**
     * @return the object shown as the item with that index.
     */
    public Object getItem(int item);

    /**
     * Drops the listeners and anything else the plot holds for tracking.
     */
    public void dispose();

    /**
     * Listens to a chart panel and passes clicks on bars, points and pie sections to the chart's
     * plot when it is a PlotTracker.
     */
    public static class Tracker implements ChartMouseListener {

        public Tracker(ChartPanel panel) {
            panel.addChartMouseListener(this);
        }

        public void chartMouseClicked(ChartMouseEvent event) {
            if (event.getChart() == null) return;
            Plot plot = event.getChart().getPlot();
            int item = itemIndex(event.getEntity());
            if (item >= 0 && plot instanceof PlotTracker) {
                ((PlotTracker) plot).itemClicked(item);
            }
        }

        public void chartMouseMoved(ChartMouseEvent event) {
        }

        /**
         * @return the item's index in its series, or -1 for anything that is not an item.
         */
        static int itemIndex(ChartEntity entity) {
            if (entity instanceof CategoryItemEntity) {
                CategoryItemEntity e = (CategoryItemEntity) entity;
                return e.getDataset().getColumnIndex(e.getColumnKey());
            }
            if (entity instanceof XYItemEntity) return ((XYItemEntity) entity).getItem();
            if (entity instanceof PieSectionEntity) return ((PieSectionEntity) entity).getSectionIndex();
            return -1;
        }
    }
}
