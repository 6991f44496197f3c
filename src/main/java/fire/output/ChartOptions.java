/*
 * Carries chart display settings as plain public fields, with nested data-label settings; both
 * types are Java-serializable.
 */
package fire.output;

import java.io.Serializable;

public class ChartOptions implements Serializable {
  public String legendPosition;
  public String tooltip;
  public boolean total;
  public boolean label;
  public DataLabels datalabels;

  public static class DataLabels implements Serializable{
    public String fontSize;
    public String formatter;
  }

}
