package fire.nodes.etl;

/**
 * What NodeCompareSpecificColumnsSingleOutput returns from its Left and Right inputs. The node
 * matches its compareOption against getName() ignoring case.
 */
public enum CompareOptions {

	LEFTDATAFRAME_EXCEPT_RIGHTDATAFRAME,
	LEFTDATAFRAME_INTERSECT_RIGHTDATAFRAME,
	RIGHTDATAFRAME_EXCEPT_LEFTDATAFRAME;

	private String name = name().toLowerCase();

	public String getName() {
		return name;
	}

}
