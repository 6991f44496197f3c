package fire.output;

/**
 * Region granularity of a geo chart, as in the GeoChart "resolution" option.
 */
public enum Resolution {
  countries,
  provinces,
  metros;

  /**
   * Lowercase of the constant name, so countries gives "countries".
   */
  private String name = name().toLowerCase();

  public String getName() {
    return  this.name;
  }

  Resolution() {
  }
}
