package fire.nodes.dataset;

import java.io.Serializable;

/**
 * The status record of NodeDatasetJDBCIncrementalLoad: the last loaded key range (indices, or times for a
 * timestamp key) and the load status. Spark builds its one-row frame from the bean properties.
 */
public class Data implements Serializable {

	private Long startIdx;
	private Long endIdx;
	private String startTime;
	private String endTime;
	private String status;

	public Data() {
	}

	public Data(Long startIdx, Long endIdx, String startTime, String endTime, String status) {
		this.startIdx = startIdx;
		this.endIdx = endIdx;
		this.startTime = startTime;
		this.endTime = endTime;
		this.status = status;
	}

	public Long getStartIdx() { return startIdx; }
	public void setStartIdx(Long startIdx) { this.startIdx = startIdx; }
	public Long getEndIdx() { return endIdx; }
	public void setEndIdx(Long endIdx) { this.endIdx = endIdx; }
	public String getStartTime() { return startTime; }
	public void setStartTime(String startTime) { this.startTime = startTime; }
	public String getEndTime() { return endTime; }
	public void setEndTime(String endTime) { this.endTime = endTime; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
}
