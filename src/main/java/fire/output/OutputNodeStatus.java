/*
 * Reports a node's state, with a message and a duration in milliseconds, as a collapsed output of
 * type "nodestatus". It converts to and from JSON with Gson.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

public class OutputNodeStatus extends Output implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * These constants are static, so Gson leaves them out of the JSON.
	 */
	public static final String STATE_STARTED = "started";
	public static final String STATE_COMPLETED = "completed";
	public static final String STATE_FAILED = "failed";

	public String state = "";
	public String message = "";
	public long durationMillis = 0;

	public OutputNodeStatus() {
		this.type = "nodestatus";
		this.resultType = 99;
		this.visibility = Output.Visibility.COLLAPSED;
	}

	/**
	 * Chains to the no-argument constructor first, so type, resultType and visibility are set
	 * before the node fields are filled in.
	 */
	public OutputNodeStatus(int nodeId, String nodeName, String state) {
		this();
		this.id = nodeId;
		this.name = nodeName == null ? "" : nodeName;
		this.state = state;
	}

	public String toJSON() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	public static OutputNodeStatus fromGSON(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, OutputNodeStatus.class);
	}
}
