package fire.workflowui;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DebugConfigUI {
	@SerializedName("nodeId")
	@Expose
	private int nodeId;
	
	@SerializedName("rowCount")
	@Expose
	private int rowCount;
	
	@SerializedName("columnCount")
	@Expose
	private int columnCount;

	@SerializedName("sampleCount")
	@Expose
	private int sampleCount;

	/**
	 * Kept as an int, not a boolean. getFireNodeDebugConfig copies it into
	 * DebugConfig.showOnlySchema unchanged.
	 */
	@SerializedName("showOnlySchema")
	@Expose
	private int showOnlySchema;
	
	@SerializedName("executionStopped")
	@Expose
	private boolean executionStopped;
	
	/**
	 * 
	 * @return
	 * The nodeId
	 */
	public int getNodeId() {
		return nodeId;
	}

	/**
	 * 
	 * @param nodeId
	 * The nodeId
	 */
	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * 
	 * @return
	 * The rowCount
	 */
	public int getRowCount() {
		return rowCount;
	}

	/**
	 * 
	 * @param rowCount
	 * The rowCount
	 */
	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	/**
	 * 
	 * @return
	 * The columnCount
	 */
	public int getColumnCount() {
		return columnCount;
	}

	/**
	 * 
	 * @param columnCount
	 * The columnCount
	 */
	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	/**
	 * 
	 * @return
	 * The sampleCount
	 */
	public int getSampleCount() {
		return sampleCount;
	}

	/**
	 * 
	 * @param sampleCount
	 * The sampleCount
	 */
	public void setSampleCount(int sampleCount) {
		this.sampleCount = sampleCount;
	}

	/**
	 * 
	 * @return
	 * The showOnlySchema
	 */
	public int getShowOnlySchema() {
		return showOnlySchema;
	}

	/**
	 * 
	 * @param showOnlySchema
	 * The showOnlySchema
	 */
	public void setShowOnlySchema(int showOnlySchema) {
		this.showOnlySchema = showOnlySchema;
	}
	
	/**
	 * 
	 * @return
	 * The executionStopped
	 */
	public boolean getExecutionStopped() {
		return executionStopped;
	}

	/**
	 * 
	 * @param executionStopped
	 * The executionStopped
	 */
	public void setExecutionStopped(boolean executionStopped) {
		this.executionStopped = executionStopped;
	}
	
	public String toJSON()
	{
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	/**
	 * Keys missing from the JSON leave their fields at the Java defaults: 0 for the ints and false
	 * for executionStopped.
	 */
	public static DebugConfigUI fromJSON(String json)
	{
		Gson gson = new Gson();
		return gson.fromJson(json,DebugConfigUI.class);
	}

}
