/*
 * Builds a Spark session from the command-line arguments, then wraps it with a console workflow
 * context in a job context that is created and not kept.
 */
package fire.nodes.databricks;

import fire.context.JobContextImpl;
import fire.spark.CreateSparkContext;
import fire.workflowengine.ConsoleWorkflowContext;
import fire.workflowengine.WorkflowContext;

import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabricksUtil {
	private static final Logger logger = LoggerFactory.getLogger(DatabricksUtil.class);
	
	public static void main(String[] args) {
		SparkSession ctx = CreateSparkContext.createSession(args);
		WorkflowContext workflowContext = new ConsoleWorkflowContext();
		new JobContextImpl(ctx, workflowContext);
	}
}
