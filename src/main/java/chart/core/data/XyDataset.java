package chart.core.data;

import java.util.ArrayList;

/**
 * The series drawn together in one XY chart, in the order they were added; series i is drawn with
 * the renderer's series renderer i.
 */
public class XyDataset {
    /** The series. */
    private final ArrayList<XySeries> series = new ArrayList<XySeries>();

    /**
     * Adds a series after the ones already held.
     * @param xySeries the series
     */
    public synchronized void addSeries(XySeries xySeries) {
        // Order matters: a series' index here is the index of its series renderer.
        series.add(xySeries);
    }

    public synchronized int getSeriesCount() {
        return series.size();
    }

    public synchronized XySeries getSeriesAt(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to count - 1.
        return series.get(index);
    }
}
