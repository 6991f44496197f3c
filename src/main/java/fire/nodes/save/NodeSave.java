/*
 * Base class for the save nodes. It marks them as not runnable synchronously and offers one helper
 * that registers a written output as a dataset with the job server. Subclasses call
 * sendSchemaIfRequired after their write and pass it the output schema, type, path and format
 * properties. The helper posts a JSON description only when datasetName is set.
 */
package fire.nodes.save;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import fire.context.JobContext;
import fire.output.CreateDataset;
import fire.util.http.HTTPutil;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;

import java.util.Properties;

import org.apache.spark.sql.types.StructType;

@SuppressWarnings("serial")
public abstract class NodeSave extends Node 
{
	private static final long serialVersionUID = 1L;
	public String datasetName; // Name to be set on Auto creation of dataset
	public NodeSave() { }

	public NodeSave(int i, String nm) {
		super(i, nm);
	}
	
	@Override
	public boolean canRunSynchronous() {
		return false;
	}

	/**
	 * Sends schema to job server to create a dataset
	 * @param jobContext
	 * @param structType
	 * @param dataType
	 * @param path
	 * @param properties
	 * @throws Exception
	 */
	protected void sendSchemaIfRequired(JobContext jobContext, StructType structType, String dataType,
										String path, Properties properties) throws Exception {

		// A null or empty datasetName means no auto-created dataset was asked for, so nothing is
		// sent.
		if (datasetName == null || datasetName.isEmpty())
			return;
		FireSchema schema = new FireSchema(structType);
		
		CreateDataset createDataset = new CreateDataset();
		createDataset.dataType = dataType;
		createDataset.path = path;
		createDataset.datasetName = this.datasetName;
		createDataset.schema = schema;
		createDataset.jobId = jobContext.jobId;
		createDataset.nodeId = id;
		createDataset.name = name;
		createDataset.properties = properties;

		
		String jobId = jobContext.jobId;
		String url = "api/v1/datasets/auto-create/" + jobId;
		// The endpoint replaces the messageFromSparkJob segment of postBackUrl with the dataset
		// API path, so for job 42 it ends in api/v1/datasets/auto-create/42.
		String endpoint = jobContext.postBackUrl.replace("messageFromSparkJob", url);

		Gson gson = new Gson(); 
		JsonObject createDatasetJson = gson.toJsonTree(createDataset).getAsJsonObject(); 
		
		HTTPutil.sendPost(endpoint, createDatasetJson);
	}
}
