package fire.nodes.etl;

/**
 * What a node does with a value it cannot process: ignore it, or fail the node.
 */
public enum OnError {

	ignore,
	fail;

	private String name = name().toLowerCase();

	public String getName() {
		return name;
	}

}
