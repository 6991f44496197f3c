/*
 * Holds run statistics for a job and converts them to and from JSON with Gson. These cover stage
 * and task counts, submission and completion times, executor and result timings, memory spill, and
 * record and byte counts for reads, writes and shuffles. Where a field name ends in _In_Ms or
 * _In_Bytes, that suffix gives the unit.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputMetrics extends Output implements Serializable {
	
	private static final Logger logger = LoggerFactory.getLogger(OutputMetrics.class);
	private static final long serialVersionUID = 1L;

	/**
	 * Every field is a primitive, so Gson writes each one, with 0 where nothing was set, instead
	 * of skipping it as it does with null fields.
	 */
	public int numStages;
	public int numTasks;
	public long submissionTime;
	public long completionTime;
	public long duration_In_Ms;
	public long executorRunTime_In_Ms;
	public long executorCpuTime_In_Ms;
	public long executorDeserializeTime_In_Ms;
	public long executorDeserializeCpuTime_In_Ms;
	public long resultSerializationTime_In_Ms;
	public long jvmGCTime_In_Ms;
	public long resultSize_In_Bytes;
	public int numUpdatedBlockStatuses;
	public long diskBytesSpilled_In_Bytes;
	public long memoryBytesSpilled_In_Bytes;
	public long peakExecutionMemory_In_Bytes;
	public long recordsRead;
	public long bytesRead_In_Bytes;
	public long recordsWritten;
	public long bytesWritten;
	public long shuffleFetchWaitTime_In_Ms;
	public long shuffleTotalBytesRead_In_Bytes;
	public long shuffleTotalBlocksFetched;
	public long shuffleLocalBlocksFetched;
	public long shuffleRemoteBlocksFetched;
	public long shuffleWriteTime_In_Ms;
	public long shuffleBytesWritten_In_Bytes;
	public long shuffleRecordsWritten;

	public OutputMetrics() {
		this.type = "metrics";
	}

	public String toJSON() {
		
		Gson gson = new Gson();
		
		String json = gson.toJson(this);
		
		return json;
		
	}
	
	public static OutputMetrics fromGSON(String json) {
		
		Gson gson = new Gson();
				
		OutputMetrics outputMetrics = gson.fromJson(json, OutputMetrics.class);

		return outputMetrics;
		
	}
	
	/**
	 * Logs the JSON of a fresh instance, in which every metric is 0.
	 */
	public static void main(String[] args) {

		OutputMetrics outputMetrics = new OutputMetrics();

		String string = outputMetrics.toJSON();
		logger.info(string);
	}

}
