/*
 * Writes the incoming DataFrame to a metastore table named database.table, and can also emit
 * equivalent PySpark text. Both execute and generatePysparkCode fill in parquet for a blank format
 * and default for a blank database, and they write those defaults back into the fields. Without
 * partition columns the data is written directly. With partition columns, rows are repartitioned
 * by those columns and Hive dynamic partitioning is enabled in nonstrict mode; in execute,
 * bucketing and sorting are added when bucket columns and a bucket count are both set. Afterwards
 * the DataFrame is passed on unchanged.
 */
package fire.nodes.save;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SaveMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.mutable.ListBuffer;

@SuppressWarnings("serial")
public class NodeSaveAsTable extends NodeSave implements Serializable{
	private static final Logger logger = LoggerFactory.getLogger(NodeSaveAsTable.class);

	private static final long serialVersionUID = 1L;
	public String database;
	public String table;
	public String format;
	public SaveMode saveMode = SaveMode.Append;
	public String[] partitionBy = new String[] {};
	public String[] bucketBy = new String[] {};
	public int numBuckets = 0;
	
	public NodeSaveAsTable() {
	}

	public NodeSaveAsTable(int i, String nm) {
		super(i, nm);
	}
	
	public NodeSaveAsTable(int i, String nm, String t) {
		super(i, nm);
		table = t;
	}

	@Override
	public boolean canRunSynchronous() {
		return false;
	}

	@Override
	public void generatePysparkCode(StringBuffer sb,Workflow wf,int numTabs) throws Exception{
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
		String temp = "";
		temp+=outputDF+" = "+inputDF+"\n";
		
		if (format == null || format.trim().length() == 0)
			format = "parquet";
		
		if (database == null || database.trim().length() == 0)
			database = "default";
		
		logger.info("Saving to HIVE : database : " + database + ": table : " + table);
		
		if (partitionBy == null || partitionBy.length == 0) 
		{
			// With no partitions the emitted line is a plain write, such as
			// df.write.format("parquet").mode("Append").saveAsTable("default.t"), with saveMode
			// printed by its enum name.
			temp+= inputDF + ".write.format(\"" + format + "\").mode(\"" + saveMode + "\").saveAsTable(\"" + database + "." + table + "\")\n";
		} else {
			// Builds a Python list literal: partitionBy {year, month} gives ["year","month"],
			// which is unpacked with * for repartition and passed whole to partitionBy.
			String listofColumns = "[";
			for (int i = 0; i < partitionBy.length; i++) 
			{
				if(i==0)
				{
					listofColumns+="\"" + partitionBy[i] + "\"";
				}
				else
				{
					listofColumns+=",\"" + partitionBy[i] + "\"";
				}
			}
			listofColumns+="]";
			
			temp+="spark.conf.set(\"hive.exec.dynamic.partition\", \"true\") \n";
			temp+="spark.conf.set(\"hive.exec.dynamic.partition.mode\", \"nonstrict\") \n";
			temp+= inputDF + ".repartition(*" + listofColumns + ").write.format(\"" + format + "\").mode(\"" + saveMode + "\").partitionBy(" + listofColumns + ").saveAsTable(\"" + database + "." + table + "\")\n";
			
		}
		CodeGenerationUtil.addCode(sb, temp, numTabs);
	}


	@Override
	public void execute(JobContext jobContext) throws Exception 
	{
		// Looks up per-node generated parameters for database and table, passing in the configured
		// values as the fallback.
		database = jobContext.getNodeGeneratedParameterValue(id, "database", database);
		table = jobContext.getNodeGeneratedParameterValue(id, "table", table);

		if (format == null || format.trim().length() == 0)
			format = "parquet";
		
		if (database == null || database.trim().length() == 0)
			database = "default";
		
		logger.info("Saving to HIVE : database : " + database + ": table : " + table);
		
		if (partitionBy == null || partitionBy.length == 0) 
		{
			
			dataFrame.write()
					 .format(format)
					 .mode(saveMode)
					 .saveAsTable(database + "." + table);
		} else 
		{
			// The Spark partitionBy and repartition overloads used here take Scala sequences, so
			// the names and Column objects are collected into ListBuffers.
			ListBuffer<String> list = new ListBuffer<String>();
			ListBuffer<Column> listColumn = new ListBuffer<Column>();

			for (String s : partitionBy) {
				list.$plus$eq(s);
				Column c = new Column(s);
				listColumn.$plus$eq(c);
			}

			ListBuffer<String> listBucketCol = new ListBuffer<String>();
			for(String s : bucketBy)
			{
				listBucketCol.$plus$eq(s);
			}

			SQLContext sqlContext = jobContext.sqlctx();
			// Nonstrict dynamic partitioning lets every partition value come from the data instead
			// of requiring a static one.
			sqlContext.setConf("hive.exec.dynamic.partition","true");
            sqlContext.setConf("hive.exec.dynamic.partition.mode","nonstrict");

            // Bucketing applies only when there are bucket columns and a non-zero bucket count;
            // otherwise bucketBy is ignored.
            if (bucketBy != null && bucketBy.length != 0 && numBuckets != 0)
			{
				sqlContext.setConf("hive.enforce.bucketing", "true");
            	sqlContext.setConf("hive.enforce.sorting", "true");

				logger.info("BucketBy: " + listBucketCol.mkString(","));
				logger.info("PartitionBy: " + list.mkString(","));

				// bucketBy and sortBy take the first column on its own and the rest as varargs:
				// bucketBy {id, ts} with numBuckets 8 becomes bucketBy(8, "id", "ts") and
				// sortBy("id", "ts"). Repartitioning by the partition columns first puts all rows
				// with the same partition values into one task.
				dataFrame.repartition(listColumn)
						 .write()
						 .bucketBy(numBuckets, bucketBy[0], Arrays.copyOfRange(bucketBy, 1, bucketBy.length))
						 .sortBy(bucketBy[0], Arrays.copyOfRange(bucketBy, 1, bucketBy.length))
						 .format(format)
						 .mode(saveMode)
						 .partitionBy(list)
						 .saveAsTable(database + "." + table);
			}
			else
			{	
				dataFrame.repartition(listColumn)
						 .write()
						 .format(format)
						 .mode(saveMode)
						 .partitionBy(list)
						 .saveAsTable(database + "." + table);
			}
		}
		jobContext.workflowctx().out(this,  "Output Table: \n" + table);

		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}
}
