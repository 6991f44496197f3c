package fire.nodes.etl;

/**
 * This is a parent class for join and union.
 */
public abstract class NodeJoinAndUnion extends NodeETL  {

	private static final long serialVersionUID = 1L;

	public NodeJoinAndUnion() {		
	}
	
	/**
	 * Only forwards id and name, and this class adds no fields.
	 */
	public NodeJoinAndUnion(int id, String name) {
		super(id,name);
	}
}
