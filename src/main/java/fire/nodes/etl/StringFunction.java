package fire.nodes.etl;

/**
 * String functions of NodeStringFunctions and NodeStringFunctionsMultiple. The name is also the
 * suffix of the column a function adds, e.g. city_upper.
 */
public enum StringFunction {

	trim,
	upper,
	lower,
	lefttrim,
	righttrim,
	removewhitespace;

	private String name = name().toLowerCase();

	public String getName() {
		return name;
	}

}
