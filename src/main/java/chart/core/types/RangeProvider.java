package chart.core.types;

/**
 * How the bars of several series share an x value.
 */
public enum RangeProvider {
    /** The series' bars stand side by side, in series order. */
    DEFAULT
}
