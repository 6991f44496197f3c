package fire.output;

import java.io.Serializable;

/**
 * Base of every object sent to a WorkflowContext. Gson writes these fields into the JSON of each
 * subclass, next to the subclass's own fields.
 */
public abstract class Output implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Lets code in this package write Output.Visibility.COLLAPSED for the top-level enum
	 * fire.output.Visibility.
	 */
	public interface Visibility {
		fire.output.Visibility EXPANDED = fire.output.Visibility.EXPANDED;
		fire.output.Visibility COLLAPSED = fire.output.Visibility.COLLAPSED;
	}

	/** Id of the node that produced this output. */
	public int id;
	public String name;
	/** Tag telling the UI which kind of output this is, e.g. "graph" or "table". */
	public String type;
	/** 2 for models, 3 for results and charts, 99 for text and log lines; 0 when not set. */
	public int resultType;
	public fire.output.Visibility visibility = fire.output.Visibility.EXPANDED;

	public Output() {
	}

	public Output(int id, String name, String type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}
}
