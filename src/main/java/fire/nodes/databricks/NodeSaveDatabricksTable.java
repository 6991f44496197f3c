/*
 * Defines a workflow sink node that writes its incoming DataFrame to a metastore table named
 * database.table. The write uses a chosen format, save mode and optional partition columns, and
 * the same DataFrame is then passed on to downstream nodes. execute performs the write in Spark
 * directly, while generatePysparkCode emits equivalent PySpark lines. Both fall back to parquet
 * for an empty format, but only execute also replaces an empty database with default.
 */
package fire.nodes.databricks;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.nodes.save.NodeSave;
import fire.nodes.save.NodeSaveAsTable;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SaveMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.mutable.ListBuffer;

public class NodeSaveDatabricksTable extends NodeSave implements Serializable {
	private static final Logger logger = LoggerFactory.getLogger(NodeSaveAsTable.class);
	private static final long serialVersionUID = 1L;

	public String database;
	public String table;
	public String format; 
	/**
	 * Append unless configured otherwise. Generated code writes the enum name verbatim as the mode
	 * string.
	 */
	public SaveMode saveMode = SaveMode.Append;
	/**
	 * Comma-separated column names, such as 'year,month', split without trimming.
	 */
	public String partitionBy = "";
	
	public NodeSaveDatabricksTable() {
	}
	
	public NodeSaveDatabricksTable(int i, String nm) {
		super(i, nm);
	}
	
	public NodeSaveDatabricksTable(int i, String nm, String t) {
		super(i, nm);
		table = t;
	}

	@Override
	public boolean canRunSynchronous() {
		return false;
	}
	

	/**
	 * Generate Pyspark code for saving as databricks table
	 * @throws Exception when any failures happens
	 */
	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
		// Aliases the output variable to the input so that downstream generated code can refer to
		// it.
		CodeGenerationUtil.addCode(sb, outputDF+" = "+inputDF+"\n", numTabs);
		
		if("".equals(format)) {
			format = "parquet";
		}
		if(partitionBy.length()>0) {
			// For example, 'year,month' becomes a two-element array literal for partitionBy.
			String partitionCol = CodeGenerationUtil.generateCodeForArray(partitionBy.split(","));
			
			// Emits the dynamic-partition settings before the write, matching what execute sets.
			String temp = "spark.conf.set(\"hive.exec.dynamic.partition\", \"true\")\n";
			temp += "spark.conf.set(\"hive.exec.dynamic.partition.mode\", \"nonstrict\")\n";
			temp += inputDF+".write.partitionBy("+partitionCol+").saveAsTable(\""+database+"."+table+"\", format=\""+format +"\", mode=\""+saveMode.name()+"\")\n";
			CodeGenerationUtil.addCode(sb, temp, numTabs);
		}else {
			String temp = inputDF+".write.saveAsTable(\""+database+"."+table+"\", format=\""+format +"\", mode=\""+saveMode.name()+"\")\n";
			CodeGenerationUtil.addCode(sb, temp, numTabs);
		}
	}
	
	
	/**
	 * Save dataframe as databricks table
	 * @throws Exception
	 */
	@Override
	public void execute(JobContext jobContext) throws Exception {
		if(format == null || format.trim().length()==0)
			format = "parquet";
		if(database == null || database.trim().length()==0)
			database = "default";
		
		logger.info("Saving to HIVE : database : "+database+": table : "+table);

		if(partitionBy!=null && partitionBy.trim().length() > 0) {
			// Uses Scala ListBuffers because the Java code calls the Scala Seq overloads of
			// repartition and partitionBy.
			ListBuffer<String> list = new ListBuffer<>();
			ListBuffer<Column> listColumn = new ListBuffer<>();
			for ( String s : partitionBy.split(",") )
			{
				list.$plus$eq(s);
				Column c = new Column (s); 
				listColumn.$plus$eq(c);
			}
			SQLContext sqlContext = jobContext.sqlctx();
			sqlContext.setConf("hive.exec.dynamic.partition", "true");
			sqlContext.setConf("hive.exec.dynamic.partition.mode", "nonstrict");
			// Repartitioning by the partition columns groups the rows for each partition value
			// into the same task, which limits how many directories each task writes to.
			dataFrame.repartition(listColumn).write().format(format).mode(saveMode)
				.partitionBy(list).saveAsTable(database+"."+table);
		}else {
			dataFrame.write().format(format).mode(saveMode).saveAsTable(database+"."+table);
		}
		
		// Forwards the unchanged input so that downstream nodes still receive data after the
		// write.
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}
}
