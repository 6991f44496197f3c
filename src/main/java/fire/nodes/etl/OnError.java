package fire.nodes.etl;

/**
 * What a node does with a value it cannot process: ignore drops the row, keep passes it on as far as it goes (e.g.
 * NodeFieldSplitter leaves the missing fields null).
 */
public enum OnError {

	ignore,
	keep;

	private String name = name().toLowerCase();

	public String getName() {
		return name;
	}

}
