package fire.nodes.etl;

public enum MathFunction {
	
	log, // Natural logarithm, base e
	sqrt, // Square root
	pow, // Raises a number to a power
	exp, // Returns e raised to power of x
	round, // Rounds a number
	abs; // Returns absolute value
	
	/**
	 * Lower-casing leaves these already lower-case names unchanged, e.g. sqrt.
	 */
	private String name = name().toLowerCase();
	
	public String getName() {
		return name;
	}

}
