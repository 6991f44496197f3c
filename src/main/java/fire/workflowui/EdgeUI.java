package fire.workflowui;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A link between two UI nodes. source and target are node ids as text; the anchors name the
 * output and input the link uses.
 */
public class EdgeUI {
	@SerializedName("id")
	@Expose
	private int id;

	@SerializedName("source")
	@Expose
	private String source;

	@SerializedName("target")
	@Expose
	private String target;

	@SerializedName("sourceAnchor")
	@Expose
	private String sourceAnchor;

	@SerializedName("targetAnchor")
	@Expose
	private String targetAnchor;

	public int getId() {
		return id;
	}

	public String getSource() {
		return source;
	}

	public String getTarget() {
		return target;
	}

	public String getSourceAnchor() {
		return sourceAnchor;
	}

	public String getTargetAnchor() {
		return targetAnchor;
	}
}
