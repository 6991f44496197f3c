/*
 * Reads an XML file into a Spark Dataset through the spark-xml data source, one row per element
 * named by rowTag, and hands the result to the downstream nodes. The column arrays are not used
 * for the read itself; getOutputSchema reports them as the node's schema. When addInputFileName is
 * set, each row also carries the path of the file it came from.
 */
package fire.nodes.dataset;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

public class NodeDatasetXML extends NodeDataset implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Passed unchanged as the spark-xml "rowTag" option; it names the XML element that becomes one
	 * row.
	 */
	public String rowTag= "";
	
	public Boolean addInputFileName = false;
	
	public String[] outputColNames = new String[0];
	public FireSchema.Type[] outputColTypes = new FireSchema.Type [0];
	public String[] outputColFormats= new String [0];
	
	public NodeDatasetXML() {		
		super();
	}

	public NodeDatasetXML(int id, String name, String path, String cols, String ctypes, String cformats) {
		super(id, name, path);
		FireSchema fireSchema = new FireSchema(cols, ctypes, cformats, null);
		this.outputColNames = fireSchema.colNames;
		this.outputColTypes = fireSchema.colTypes;
		this.outputColFormats = fireSchema.colFormats;
	}
		
	public NodeDatasetXML(int id, String name, String path, String[] cols, FireSchema.Type[] colTypes) {
		super(id, name, path);
		this.outputColNames = cols;
		this.outputColTypes = colTypes;
	}
	
	public NodeDatasetXML(int id, String name, String path) {
		super(id, name, path);
	}

	/**
	 * Built only from the declared column arrays, so workflow and inputSchema play no part and the
	 * file is never opened.
	 */
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		FireSchema schema = new FireSchema(this.outputColNames, this.outputColTypes, this.outputColFormats);
		schema.setColMLTypes();
		return schema;
	}
		
	@Override
	public void execute(JobContext jobContext) throws Exception {
		Dataset<Row> df = null;
	
		df = executeXML(jobContext);

		// In locally synchronous runs, only the first numRowsForLocallySynchronous rows are passed
		// on.
		if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			df = df.limit(jobContext.numRowsForLocallySynchronous);
		}

		passDataFrameToNextNodesAndExecute(jobContext, df);
	}
	
	private Dataset<Row> executeXML(JobContext jobContext) throws Exception  {

		jobContext.workflowctx().out(this, "Reading XML File");
		Dataset<Row> xmlFile = jobContext.session().read().format("com.databricks.spark.xml")
				.option("rowTag", this.rowTag)
				.load(path);
		  
		// The extra column is named "input_file_name" and holds Spark's input_file_name() value
		// for each row.
		if (addInputFileName) {
			
			return xmlFile.withColumn("input_file_name", functions.input_file_name());
		}
		else {
		
		return xmlFile; 
		}
	}


}
