package chart.core.data;

import java.util.ArrayList;

/**
 * A titled series of x, y points, kept in ascending x order so lines join them left to right.
 */
public class XySeries {
    /** The series title. */
    private final String title;
    /** The x values, ascending. */
    private final ArrayList<Double> xValues = new ArrayList<Double>();
    /** The y values, in the order of the x values. */
    private final ArrayList<Double> yValues = new ArrayList<Double>();

    /**
     * Creates an empty series.
     * @param title the series title
     */
    public XySeries(String title) {
        this.title = title;
    }

    /**
     * Adds a point. A point whose x equals an existing one goes after it.
     * @param x the x value
     * @param y the y value
     */
    public synchronized void add(double x, double y) {
        int index = xValues.size();
        // Steps back only past larger x values, so an equal x lands after its peers. Adding 3 to
        // 1, 3, 5 inserts at index 2. Input in ascending order never steps back.
        while (index > 0 && xValues.get(index - 1) > x) {
            index--;
        }
        // Both lists take the same index, so each x stays paired with its y.
        xValues.add(index, x);
        yValues.add(index, y);
    }

    public String getTitle() {
        return title;
    }

    public synchronized int getItemCount() {
        return xValues.size();
    }

    public synchronized double getX(int index) {
        return xValues.get(index);
    }

    public synchronized double getY(int index) {
        return yValues.get(index);
    }
}
