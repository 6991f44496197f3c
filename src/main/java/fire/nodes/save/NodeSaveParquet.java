/*
 * Saves the incoming dataframe as Parquet and can also emit equivalent PySpark code. execute
 * resolves the path in two stages: first ${key} substitution from the generated parameters, then
 * getPath's loop-value and brace handling. It writes with the configured save mode and optional
 * partition columns, reports the schema for the final path, and passes the dataframe on. The
 * generated PySpark line uses the raw path field without either substitution.
 */
package fire.nodes.save;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.samplecode.ParsePath;
import fire.workflowengine.DatasetType;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.Properties;

import org.apache.spark.sql.SaveMode;

import scala.collection.mutable.ListBuffer;

public class NodeSaveParquet extends NodeSave implements Serializable {

	private static final long serialVersionUID = 1L;
	public String path;
	public SaveMode saveMode = SaveMode.Append;
	public String[] partitionColNames = new String[0];

	public NodeSaveParquet() {

	}

	public NodeSaveParquet(int nodeId, String nodeName) {
		super(nodeId, nodeName);
	}

	public NodeSaveParquet(int nodeId, String nodeName, String path) {
		super(nodeId, nodeName);
		this.path = path;
	}


	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf,this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf,this);

		// saveMode is rendered by its enum name, so SaveMode.Append gives .write.mode("Append").
		String temp = inputDF + ".write.mode(\"" + saveMode + "\")";

		if (partitionColNames != null && partitionColNames.length>0) {
			// Joining with "\", \"" puts quotes between names, so {"a","b"} becomes
			// .partitionBy("a", "b") once the outer quotes are added.
			String partitionCols = String.join("\", \"",partitionColNames);
			temp += ".partitionBy(\"" + partitionCols + "\")";
		}
		temp += ".parquet(\"" + path + "\")\n";

		CodeGenerationUtil.addCode(sb, temp, numTabs);

		// The output dataframe variable simply aliases the input, matching execute, which passes
		// the same dataframe onward.
		CodeGenerationUtil.addCode(sb, outputDF + "=" + inputDF, numTabs);
	}
	/**
	 * execute node: writes the incoming dataframe to disk
	 */
	@Override
	public void execute(JobContext jobContext) throws Exception {
		String newPath = path;
		for (String key: jobContext.nodeGeneratedParameters.keySet())
		{
			String value = jobContext.nodeGeneratedParameters.get(key);
			newPath = newPath.replace("${"+ key + "}", value);
		}


		// Checked after substitution but before any write or schema call, both of which
		// dereference the dataframe.
		if (null == dataFrame) {
			throw new Exception("input dataframe cannot be null or empty");
		}
		
		String p = getPath(newPath, jobContext, id);
		
		jobContext.workflowctx().out(this, "Output Path: " + p);


		if (partitionColNames == null || partitionColNames.length == 0) {
			dataFrame.write().mode(saveMode).parquet(p);
		}

		if (partitionColNames != null && partitionColNames.length >= 1) {
			ListBuffer<String> seqPartitionColNames = new ListBuffer<String>();
			for (String colName : partitionColNames) {

				if (colName.length() != 0 )
					seqPartitionColNames.$plus$eq(colName);
			}

			dataFrame.write().mode(saveMode).partitionBy(seqPartitionColNames).parquet(p);
		}

		
		// metadata
		Properties properties = new Properties();
		// Sent after the write, and with the fully resolved path p rather than the raw path field.
		sendSchemaIfRequired(jobContext, dataFrame.schema(), DatasetType.PARQUET.getName(), p, properties);
		
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}


	/**
	 * Applies loop-value substitution for the node id first, then calls ParsePath.getPath only
	 * when both "{" and "}" still remain in the string.
	 */
	public static String getPath(String path,  JobContext jobContext, int id)
	{
		String newPath = path;
		newPath = ParsePath.getPathReplaceWithLoopValue(newPath, jobContext, id);
		if (newPath.contains("{") && newPath.contains("}")) {
			newPath = ParsePath.getPath(newPath);
		}

		return newPath;
	}
}
