package fire.workflowui;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import fire.workflowengine.DatasetType;

/**
 * A dataset used by the workflow. Dataset nodes whose "dataset" field holds this uuid are
 * completed from it.
 */
public class DataSetDetailUI {
	@SerializedName("uuid")
	@Expose
	private String uuid;

	/**
	 * FireSchema JSON text.
	 */
	@SerializedName("datasetSchema")
	@Expose
	private String datasetSchema;

	@SerializedName("delimiter")
	@Expose
	private String delimiter;

	@SerializedName("header")
	@Expose
	private boolean header;

	@SerializedName("readOptions")
	@Expose
	private String readOptions;

	@SerializedName("filterLinesContaining")
	@Expose
	private String filterLinesContaining;

	@SerializedName("path")
	@Expose
	private String path;

	/**
	 * The constant name, e.g. "CSV" or "PARQUET"; an unknown name reads as null.
	 */
	@SerializedName("datasetType")
	@Expose
	private DatasetType datasetType;

	public String getUuid() {
		return uuid;
	}

	public String getDatasetSchema() {
		return datasetSchema;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public boolean isHeader() {
		return header;
	}

	public String getReadOptions() {
		return readOptions;
	}

	public String getFilterLinesContaining() {
		return filterLinesContaining;
	}

	public String getPath() {
		return path;
	}

	public DatasetType getDatasetType() {
		return datasetType;
	}
}
