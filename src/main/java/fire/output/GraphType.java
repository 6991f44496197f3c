/*
 * Enumerates the chart kinds a graph output can request, each exposing a lower-case name.
 */
package fire.output;

public enum GraphType{
  COLUMNCHART,
  BARCHART,
  LINECHART,
  HISTOGRAM,
  SCATTERCHART,
  HORIZONTALBAR,
  VERTICALBAR,
  VERTICALBARGROUP,
  PIE,
  DONUT,
  GEO,
  TIMESERIES,
  STEP,
  REGIONGEOCHARTS,
  DUALLINECHART,
  BOXPLOT,
  AREACHART,
  BUBBLECHART,
  HIERARCHYCHART,
  WORDCLOUDCHART,
  CURVELINECHART,
  CONFUSIONMATRIXCHART,
  SCATTERCLUSTERCHART;

  /**
   * Set once per constant during construction, e.g. SCATTERCLUSTERCHART gives
   * "scatterclusterchart"; Gson still writes the upper-case constant name.
   */
  private String name = name().toLowerCase();

  public String getName() {
    return  this.name;
  }

  GraphType() {
  }
}
