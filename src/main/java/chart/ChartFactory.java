package chart;

import android.content.Context;

import chart.core.data.XyDataset;
import chart.core.render.XyRenderer;
import chart.core.types.CombinedChart;
import chart.core.types.RangeProvider;
import chart.core.types.XyCombinedChart;
import chart.core.types.XyRangeChart;

/**
 * Factory for the chart views.
 */
public class ChartFactory {
  /**
   * Creates a combined XY chart view.
   * @param context the context
   * @param dataset the dataset
   * @param renderer the XY renderer
   * @param activeFormatRange value passed on to the chart
   * @return the graphical view
   */
  public final static GraphicalView createXyChart(Context context, XyDataset dataset,
      XyRenderer renderer, float activeFormatRange) {
	// Throws IllegalArgumentException on a null dataset or renderer or on unequal series counts;
	// no view is created then.
	validateDatasetAndRenderer(dataset, renderer);
    XyCombinedChart chart = new XyCombinedChart(dataset, renderer,
        activeFormatRange);
    return new GraphicalView(context, chart);
  }

  /**
   * Creates a combined XY chart view that uses a range provider.
   * @param context the context
   * @param dataset the dataset
   * @param rend the XY renderer
   * @param provider the range provider
   * @return the graphical view
   */
  public final static GraphicalView createXyChartWithRange(Context context,
      XyDataset dataset, XyRenderer rend, RangeProvider provider) {
	  validateDatasetAndRenderer(dataset, rend);
    // The range provider is passed to the chart without being checked here.
    XyRangeChart chart = new XyRangeChart(dataset, rend, provider);
    return new GraphicalView(context, chart);
  }

  /**
   * Creates a combined chart view with one chart type per series.
   * @param context the context
   * @param dataset the dataset
   * @param renderer the XY renderer
   * @param types the chart types for each series
   * @return the graphical view
   */
  public final static GraphicalView createCombinedChart(Context context,
      XyDataset dataset, XyRenderer renderer, String[] types) {
    // types needs one entry per dataset series. The null checks come first, so getSeriesCount is
    // never called on null.
    if (dataset == null || renderer == null 
        || types == null || dataset.getSeriesCount() != types.length) {
      throw new IllegalArgumentException(
          "Dataset, renderer and types should be not null and the datasets series "
              + "count should be equal to the types length");
    }
    validateDatasetAndRenderer(dataset, renderer);
    CombinedChart chart = new CombinedChart(
        dataset, renderer, types);
    return new GraphicalView(context, chart);
  }

  /**
   * Shared precondition of every factory method: both arguments are non-null and the series counts
   * match. For example, 3 dataset series need 3 renderer series.
   */
  private static void validateDatasetAndRenderer(XyDataset dataset,
      XyRenderer renderer) {
    if (dataset == null || renderer == null
        || dataset.getSeriesCount() != renderer.getSeriesCount()) {
      throw new IllegalArgumentException(
          "Dataset and renderer should be not null and should have the same number of series");
    }
  }

}
