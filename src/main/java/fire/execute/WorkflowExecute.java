/*
 * Runs a workflow given as JSON in batch, DStream streaming or structured streaming mode. The
 * public static fields act as shared configuration that entry points such as
 * WorkflowExecuteDatabricks set before calling execute. execute parses the workflow and creates a
 * SparkSession or a JavaStreamingContext. It wraps that context, together with a
 * YARNRestWorkflowContext for status postbacks, in a JobContext and hands it to one of three
 * executors. Batch runs stop the session afterwards; DStream runs start the streaming context and
 * block until it terminates.
 */
package fire.execute;

import fire.context.JobContext;
import fire.context.JobContextImpl;
import fire.context.JobStreamingContextImpl;
import fire.spark.CreateSparkContext;
import fire.workflowengine.Serializer;
import fire.workflowengine.Workflow;
import fire.workflowengine.YARNRestWorkflowContext;
import fire.workflowenginestreaming.WorkflowStreaming;
import fire.workflowenginestreaming.WorkflowStructuredStreaming;

import java.util.Properties;

import org.apache.spark.sql.SparkSession;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowExecute {
	
	private static final Logger logger = LoggerFactory.getLogger(WorkflowExecute.class);
	
	public static String sql_context = "SQLContext";	
	public static String hive_url = "";
	public static String cluster = "true";
	
	public static String debug = "false";
	
	//used to post the workflow status back to the server
    public static String postbackurl = "localhost";
    
    //used to identify in the jobcontext
    public static String jobid = "1";
    public static Properties vars = null;
    
	public static void execute(String workflowJson) throws Exception {
        Workflow wf = null;
		try {
			// JSON that cannot be parsed is only logged, and execute returns normally, so callers
			// get no exception for it.
			wf = Serializer.fromjson(workflowJson);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return;
		}

        boolean isStreaming = wf.isStreamingWorkflow();
        boolean isStructuredStreaming = wf.isStructuredStreamingWorkflow();
        
        if (isStreaming && isStructuredStreaming)
        	throw new Exception("Workflow cannot contain both streaming and structured streaming nodes");
        
        int durationInSeconds = wf.getBatchDurationInSeconds();

        SparkSession spark = null;
        JavaStreamingContext streamingContext = null;

        // Only the exact string 'false' selects local mode; any other value, including 'False',
        // runs in cluster mode.
        String mode = "cluster";
        if (cluster.equals("false"))
            mode = "local";
        
        String [ ] contextargs = {mode};
        	
        // Structured streaming workflows are not DStream streaming, so they also get a
        // SparkSession here and a JobContextImpl below.
        if (! isStreaming) {
          	spark = CreateSparkContext.createSession(contextargs, wf.name, sql_context, null);
          	spark.catalog().clearCache();
        } else {
        	streamingContext = CreateSparkContext.createStreaming(contextargs, durationInSeconds, wf.name);
        }

        YARNRestWorkflowContext workflowContext = new YARNRestWorkflowContext(postbackurl, jobid, hive_url);
        
		JobContext jobContext = null;
		if (!isStreaming)
			jobContext = new JobContextImpl(spark, workflowContext);
		else
			jobContext = new JobStreamingContextImpl(streamingContext, workflowContext);
		
		//get the hive/sql context
		jobContext.sql_context = sql_context;
		// runningOn is set to RUNNING_CLUSTER even when mode is local.
		jobContext.runningOn = JobContext.RUNNING_CLUSTER;
		jobContext.commandLineParameters = vars;			
		if (debug.equals("true"))
			jobContext.debug = true;
		else
			jobContext.debug = false;
		
		jobContext.JDBC_DB_URL = hive_url;
		jobContext.sqlctx();
		
		// Errors from the executors are logged and not rethrown, so the batch session below is
		// still stopped and execute does not throw.
		try {
			//structured streaming
			if (isStructuredStreaming)
				executeStructuredStreamingWorkflow(jobContext, wf);
			//non streaming
			else if (!isStreaming)
				executeWorkflow(jobContext, wf);
			//streaming
			else
				executeStreamingWorkflow(jobContext, wf);
	    }	    	
	    catch (Exception ex){
			logger.error(ex.getMessage(), ex);			
		}
		
		//stop the session only for the non streaming case
		if(!isStreaming && !isStructuredStreaming) {
			spark.stop();
			return;
		}
		
		//For streaming applications, wait until shutdown is called		
	    if(isStreaming) {  
	    	// start is called after executeStreamingWorkflow, so the DStream operations that the
	    	// nodes define exist before the context starts; awaitTermination then blocks this
	    	// thread. Structured streaming skips both branches and returns with its session still
	    	// running.
	    	streamingContext.start();
	    	streamingContext.awaitTermination();
	    }
	}
	
    private static void executeWorkflow(JobContext jobContext, Workflow wf) throws Exception {            
        wf.execute(jobContext);
    }
	
	
	private static void executeStructuredStreamingWorkflow(JobContext jobContext, Workflow wf) throws Exception {
		WorkflowStructuredStreaming workflowStructuredStreaming = new WorkflowStructuredStreaming();
		// The streaming executors receive the same node and edge list objects as wf, not copies.
		workflowStructuredStreaming.nodes = wf.nodes;
		workflowStructuredStreaming.edges = wf.edges;
		workflowStructuredStreaming.execute(jobContext);
	}       
  
	private static void executeStreamingWorkflow(JobContext jobContext, Workflow wf) throws Exception {        	   	
		WorkflowStreaming workflowStreaming = new WorkflowStreaming();
		workflowStreaming.nodes = wf.nodes;
		workflowStreaming.edges = wf.edges;
		workflowStreaming.execute(jobContext);
	}

}
