/*
 * Holds one heat-map cell as two axis labels and a value, all strings, which the constructor sets
 * together.
 */
package fire.output;

import java.io.Serializable;

public class HeatMapItem implements Serializable {
  private static final long serialVersionUID = 1L;
  public String axis1;
  public String axis2;
  public String value;

  public HeatMapItem(String axis1, String axis2, String value) {
    this.axis1 = axis1;
    this.axis2 = axis2;
    this.value = value;
  }
}
