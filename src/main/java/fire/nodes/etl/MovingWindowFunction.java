package fire.nodes.etl;

public enum MovingWindowFunction {
	
	avg,
	min,
	max,
	stddev,
	variance,
	skewness,
	kurtosis,
	coefficient_of_variation, // volatility measure
	range, // Difference between max and min in window
	rms, // Root Mean Square
	sum;  // Sum within window
	
	/**
	 * Lower-casing leaves these already lower-case names unchanged, e.g. coefficient_of_variation.
	 */
	private String name = name().toLowerCase();
	
	public String getName() {
		return name;
	}

}
