/*
 * Manual test driver that starts a Spark session and console-backed job context, then runs two
 * checks. test1 performs the same collect-rows, take-schema and createDataFrame round trip the
 * cache relies on and prints the data before and after. test2 builds a small workflow of a CSV
 * source, two print nodes and a column filter, and executes it twice on the same context.
 */
package fire.cachedataset;

import fire.context.JobContext;
import fire.context.JobContextImpl;
import fire.metrics.CustomWorkflowListener;
import fire.nodes.dataset.NodeDatasetStructured;
import fire.nodes.etl.NodeColumnFilter;
import fire.nodes.util.NodePrintFirstNRows;
import fire.spark.CreateSparkContext;
import fire.workflowengine.ConsoleWorkflowContext;
import fire.workflowengine.DatasetType;
import fire.workflowengine.Workflow;
import fire.workflowengine.WorkflowContext;

import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.StructType;

public class TestCachedDataframeLookup
{
	//------------------------------------------------
	//  main
	//------------------------------------------------
	public static void main(String [] args)
	{
		//---- create the SparkSession
		SparkSession ctx = CreateSparkContext.createSession(args);
		
		//---- create WorkflowContext - ConsoleWorkflowContext
		WorkflowContext workflowContext = new ConsoleWorkflowContext();
		
		//---- create JobContext
		JobContext jobContext = new JobContextImpl(ctx, workflowContext);
		
		//------------------------------------------
		//   ADD Custom Listener
		//------------------------------------------
		CustomWorkflowListener customWorkflowListener = new CustomWorkflowListener();
		// Registers the listener on the underlying SparkContext before any job runs, so both
		// tests' jobs reach it.
		jobContext.session().sparkContext().addSparkListener(customWorkflowListener);
		
		
		//------------------------------------------
		try
		{
			// Runs in order; an exception in test1 skips test2, and the stack trace is printed
			// before the session is stopped.
			test1(jobContext);
			
			test2(jobContext);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		//---- finally stop the SparkSession
		ctx.stop();
	}
	
	//------------------------------------------------
	//  TEST 2
	//------------------------------------------------
	private static void test2(JobContext jobContext) throws Exception
	{
		// Each link connects the previous node to the next, forming a single chain from the CSV
		// source to the last print node.
		Workflow wf = new Workflow();
		
		//-----------------------------
		//  node 1
		//-----------------------------
		NodeDatasetStructured structured = new NodeDatasetStructured(1,"csv1 node","data/cars.csv", DatasetType.CSV,",",
				"id label f1 f2",
				"double double double double",
				"numeric numeric numeric numeric");
		wf.addNode(structured);
		
		//-----------------------------
		//  node 2
		//-----------------------------
		NodePrintFirstNRows printFirstNRows1 = new NodePrintFirstNRows(3, "print first rows", 10);
		wf.addLink(structured, printFirstNRows1, 1);
		
		//-----------------------------
		//  node 3
		//-----------------------------
		NodeColumnFilter filter = new NodeColumnFilter(2, "filter node", "f1 f2");
		wf.addLink(printFirstNRows1, filter, 2);
		
		//-----------------------------
		//  node 4
		//-----------------------------
		NodePrintFirstNRows printFirstNRows2 = new NodePrintFirstNRows(3, "print first rows", 10);
		// The workflow is then executed twice with no change to any node between runs.
		wf.addLink(filter, printFirstNRows2, 3);
		
		//---- execute on jobcontext first time
		wf.execute(jobContext);
		
		//---- execute on jobcontext 2nd time
		wf.execute(jobContext);
	}
	
	//------------------------------------------------
	//  TEST 1
	//------------------------------------------------
	private static void test1(JobContext jobContext)
	{
		System.out.println("Caching dataset");
		
		//------------------------------------------------
		Dataset<Row> df = jobContext.session().read().json("data/people.json");
		
		// Shows the original data so it can be compared with the rebuilt DataFrame printed at the
		// end.
		df.show();
		
		System.out.println("=======================");
		
		//----- get rows from dataset
		List<Row> rows = df.collectAsList();
		
		
		//---- get schema from dataset
		StructType schema = df.schema();
		
		//---- create new dataset
		Dataset<Row> df1 = jobContext.session().createDataFrame(rows,schema);
		// Should show the same rows and columns as the original, confirming that rows plus schema
		// are enough to recreate the DataFrame.
		df1.show();
	}
}
