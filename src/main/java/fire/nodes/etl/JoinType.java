package fire.nodes.etl;

/**
 * Join types, named by the join type strings Spark's Dataset.join takes.
 */
public enum JoinType {

	inner,
	outer,
	left_outer,
	right_outer,
	leftsemi;

	private String name = name().toLowerCase();

	public String getName() {
		return name;
	}

}
