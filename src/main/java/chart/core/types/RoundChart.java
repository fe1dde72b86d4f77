package chart.core.types;

import chart.core.render.DefaultRenderer;

/**
 * A chart drawn round a centre rather than on axes; it has the shared settings but no axis ranges.
 */
public abstract class RoundChart extends BaseChart {
    /** The chart settings. */
    protected final DefaultRenderer renderer;

    /**
     * The renderer is kept by reference, so later changes to it reach this chart.
     */
    protected RoundChart(DefaultRenderer renderer) {
        this.renderer = renderer;
    }

    public DefaultRenderer getRenderer() {
        return renderer;
    }
}
