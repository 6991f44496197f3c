package fire.nodes.etl;

/**
 * Ranking window functions. getName() is the SQL function name, e.g. dense_rank.
 */
public enum WindowRankingFunctions {

	ROW_NUMBER,
	RANK,
	DENSE_RANK,
	PERCENT_RANK,
	CUME_DIST;

	private String name = name().toLowerCase();

	public String getName() {
		return name;
	}

}
