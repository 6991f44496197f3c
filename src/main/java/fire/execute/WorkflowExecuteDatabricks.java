/*
 * Runs a workflow built in the UI on Databricks, either as a standalone program through main or
 * in-process through execute. main parses command-line options into the static fields of
 * WorkflowExecute, fetches the workflow JSON from the server through the postback URL and sets up
 * a SparkSession and a YARNRestWorkflowContext. It then passes the JSON to
 * WorkflowExecuteUI.execute; if that fails, the failure is posted back and the process exits with
 * status 1. execute uses a Databricks session. On failure, it marks the incremental record of the
 * first AutoIncrement node as Failed on the server before throwing.
 */
package fire.execute;

import fire.context.JobContext;
import fire.context.JobContextImpl;
import fire.nodes.ml.NodePrintFirstNRows;
import fire.output.IncrementalInfo;
import fire.spark.CreateSparkContext;
import fire.util.http.HTTPutil;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;
import fire.workflowengine.YARNRestWorkflowContext;
import fire.workflowui.WorkflowSerializer;
import fire.workflowui.WorkflowUI;

import java.util.ArrayList;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowExecuteDatabricks {

	private static final Logger logger = LoggerFactory.getLogger(WorkflowExecuteDatabricks.class);

	/**
	 * Copies each option that is present into the matching static field of WorkflowExecute, and
	 * absent options keep their current values. -v/--var takes key=value pairs split at the value
	 * separator, and getOptionProperties collects them into a Properties, so '-v a=1 -v b=2'
	 * yields a=1 and b=2.
	 */
	private static void handleArgs(String[] args) throws Exception {

		Options options = new Options();

    	options.addOption("c", "cluster", true, "Whether to run in cluster or local mode");
    	options.addOption("d", "debug", true, "Whether to run the workflow in debug mode");    	
    	options.addOption("u", "postback-url", true, "Postback url from the Spark Job to post the results back to Sparkflows");
    	options.addOption("s", "sql-context", true, "Whether to use SQLContext or HIVEContext");
    	options.addOption("j", "job-id", true, "Job id for this job");

		//for variables
		@SuppressWarnings("static-access")
		Option property = OptionBuilder.withArgName("property=value")
                .hasArgs(2)
                .withValueSeparator()
                .withDescription("Variables provided as key/value")
                .create("v");
		
		property.setLongOpt("var");
        options.addOption(property);
        
		// print out the help if nothing is specified
    	if (args.length == 0) {
    		// With empty args the help text is printed, but parsing still runs and leaves every
    		// field at its current value.
    		HelpFormatter formatter = new HelpFormatter();
    		formatter.printHelp("WorkflowExecuteFromFile", options);
    	}

    	// parse command line
		CommandLineParser parser = new BasicParser();
		CommandLine cmd = null;
		try {			
			cmd = parser.parse(options, args);
			if (cmd.hasOption("cluster"))
				WorkflowExecute.cluster = cmd.getOptionValue("cluster");			
			if (cmd.hasOption("debug"))
				WorkflowExecute.debug = cmd.getOptionValue("debug");			
			if (cmd.hasOption("sql-context"))
				WorkflowExecute.sql_context = cmd.getOptionValue("sql-context");						
			if (cmd.hasOption("postback-url"))
				WorkflowExecute.postbackurl = cmd.getOptionValue("postback-url");
			if (cmd.hasOption("job-id"))
				WorkflowExecute.jobid = cmd.getOptionValue("job-id");
			if (cmd.hasOption("var"))
				WorkflowExecute.vars = cmd.getOptionProperties("var");					
		}
        catch (Exception ex){
			// Parse errors are logged and rethrown with the same message and the original as
			// cause.
			logger.error(ex.getMessage(), ex);
			throw new Exception(ex.getMessage(), ex);
		}		
	}

	
    public static void main(String[] args) throws Exception {
    	
    	logger.info("========== RAW ARGS ==========");
    	if (args != null) {
    	    for (int i = 0; i < args.length; i++) {
    	        logger.info("args[{}] = {}", i, args[i]);
    	    }
    	} else {
    	    logger.info("args is NULL");
    	}
    	logger.info("================================");

    			
    	handleArgs(args);
    	String postBackurl = WorkflowExecute.postbackurl;
    	String jobId = WorkflowExecute.jobid;
		logger.info("PostBackurl: " + postBackurl);
		logger.info("JobId: " + jobId);

		String APIUrl  = postBackurl.replace("messageFromSparkJob", "api/v1/workflows/workflowExecutions/" + WorkflowExecute.jobid);
		
    	logger.debug("Getting the workflow JSON: " + APIUrl);    	

    	String workflowJson = HTTPutil.sendGet(APIUrl);
    	
    	logger.info("Successfully got the workflow json.");
    	
        String [ ] contextargs= {"cluster"};
     	
        //Parse to Fire Workflow from UI JSON
		WorkflowUI workflowUI = WorkflowUI.fromJSON(workflowJson);
		// The workflow is converted here to name the Spark session after it.
		Workflow workflow = WorkflowSerializer.toFireWorkflow(workflowUI);
		logger.info("workflow name on execute  {}",workflow.name);
        SparkSession ctx = CreateSparkContext.createSession(contextargs, workflow.name,
        		"SQLContext", null);

        // Instantiate RestContext
        YARNRestWorkflowContext workflowContext = new YARNRestWorkflowContext(WorkflowExecute.postbackurl,
        		jobId, "");
        JobContext jobContext = new JobContextImpl(ctx, workflowContext);
        jobContext.runningOn = JobContext.RUNNING_DATABRICKS;

		jobContext.jobId = jobId;
		jobContext.postBackUrl = WorkflowExecute.postbackurl;			        	        
        
        //Call WorkflowExecuteUI Execute Method
        try {
        	// vars and debug are static, so they must be set before execute reads them.
        	WorkflowExecuteUI.vars = WorkflowExecute.vars;
        	WorkflowExecuteUI.debug = WorkflowExecute.debug;
            //Instantiate and populate executeUI
            WorkflowExecuteUI.execute(workflowJson, workflowContext, true, false, null);
        } catch (Exception ex) {
        	// Both messages are attributed to a new NodePrintFirstNRows: the full throwable is
        	// sent first, then the failure message, before the process exits with status 1.
        	workflowContext.outThrowable(new NodePrintFirstNRows(), ex);
            //report the failure after the exception
            workflowContext.outFailure(new NodePrintFirstNRows(), ex.getMessage());
            System.exit(1);

        }
    }
    
    /**
     * Returns a success message when the workflow runs. Any failure is rethrown as a new Exception
     * whose message is 'Execution Failed for jobId:' followed by the id and the original message.
     */
    public static String execute(String webserverURL, String jobId, String workflowJsonUI, String debug,
    		String username, String programParameters) throws Exception{
    	
		 SparkSession ctx = CreateSparkContext.createDatabricks();
		    ctx.catalog().clearCache();

			// Instantiate RestContext
			YARNRestWorkflowContext workflowContext = new YARNRestWorkflowContext(webserverURL, jobId, "");
			JobContext jobContext = new JobContextImpl(ctx, workflowContext);
			// Boolean.valueOf yields true only for 'true' in any letter case; null or any other
			// text gives false.
			jobContext.debug = Boolean.valueOf(debug);
			jobContext.userName = username;
			jobContext.runningOn = JobContext.RUNNING_DATABRICKS;
			
			//added for Databricks 
			jobContext.session().conf().set("spark.sql.legacy.timeParserPolicy", "LEGACY");
			
			// Now call WorkflowExecuteUI Execute Method
			try {

				// The static debug and vars of WorkflowExecuteUI are set before execute reads
				// them.
				WorkflowExecuteUI.debug = debug;
				//set the variables here
				WorkflowExecuteUI.vars = WorkflowExecuteUI.varsStringtoProperties(programParameters);
				
				//Instantiate and populate executeUI
				WorkflowExecuteUI.execute(workflowJsonUI, workflowContext, true, false, null);
			} catch (Exception ex) {

				logger.error(ex.getMessage(), ex);

				WorkflowUI workflowUI = WorkflowUI.fromJSON(workflowJsonUI);
				Workflow workflow = WorkflowSerializer.toFireWorkflow(workflowUI);
				ArrayList<Node> nodes = workflow.nodes;
				// Only the first node named exactly 'AutoIncrement' is updated, because the loop
				// breaks after it; workflows without such a node go straight to the rethrow.
				for (Node node :nodes){
					String name = node.name;
					if(!name.equals("AutoIncrement"))
						continue;
					String jobID = jobId;

					//post node and url
					String postBackUrl = webserverURL;
					int nodeId = node.id;
					String postEndPoint = "api/v1/cdc";
					String getEndPoint = "api/v1/cdc/jobs?jobId="+jobID+"&nodeId="+nodeId;
					String getAPIUrl  =  postBackUrl.replace("messageFromSparkJob", getEndPoint);
					String postAPIUrl  = postBackUrl.replace("messageFromSparkJob", postEndPoint);
					String metaData = HTTPutil.sendGet(getAPIUrl);
					//mark the incremental info of the node as failed
					IncrementalInfo incrementalInfoOld =  IncrementalInfo.fromGSON(metaData);
					incrementalInfoOld.status = "Failed";
					HTTPutil.sendPost(postAPIUrl,jobID,
							incrementalInfoOld.toJSON(),nodeId);
					break;
				}

				throw new Exception("Execution Failed for jobId:"+jobId + " \n"+ex.getMessage());
			}

		return "Successfully executed the workflow with jobId :"+jobId;
    }
}
