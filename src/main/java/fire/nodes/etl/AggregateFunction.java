/*
 * Lists the aggregate functions, each exposing its lowercase constant name.
 */
package fire.nodes.etl;

public enum AggregateFunction {
	
	sum,
	min,
	max,
	avg,
	count,
	count_distinct;
	
	private String name = name().toLowerCase();
	
	public String getName() {
		return name;
	}

}
