/*
 * Lists display modes, each exposing its constant name lower-cased through getName.
 */
package fire.output;

public enum DisplayMode {
  regions,
  markers,
  text;

  private String name = name().toLowerCase();

  public String getName() {
    return  this.name;
  }

  DisplayMode() {
  }
}
