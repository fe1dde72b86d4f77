package chart.core.types;

/**
 * The shape drawn at each point of a series.
 */
public enum PointStyle {
    /** A round dot whose radius is the renderer's point size. */
    POINT
}
