package chart.core.render;

/**
 * A line pattern for series lines: lengths of the drawn and skipped dashes, in pixels.
 */
public class BasicStroke {
    /** Dashes of 10 pixels with gaps of 10 pixels. */
    public static final BasicStroke DASHED = new BasicStroke(new float[] {10, 10});

    /** Drawn and skipped lengths, in turn. */
    private final float[] intervals;

    /**
     * Private, so DASHED is the only pattern there is.
     */
    private BasicStroke(float[] intervals) {
        this.intervals = intervals;
    }

    public float[] getIntervals() {
        // Returns a copy, so a caller cannot change the shared DASHED pattern.
        return intervals.clone();
    }
}
