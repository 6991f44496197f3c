package fire.workflowui;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the UI workflow: its id, display name, engine class and field values.
 */
public class NodeUI {
	@SerializedName("id")
	@Expose
	private int id;

	@SerializedName("name")
	@Expose
	private String name;

	/**
	 * Fully-qualified engine node class, e.g. fire.nodes.etl.NodeSQL.
	 */
	@SerializedName("nodeClass")
	@Expose
	private String nodeClass;

	@SerializedName("fields")
	@Expose
	private List<FieldUI> fields = new ArrayList<>();

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNodeClass() {
		return nodeClass;
	}

	/**
	 * @return the fields; never null
	 */
	public List<FieldUI> getFields() {
		if (fields == null)
			fields = new ArrayList<>();
		return fields;
	}
}
