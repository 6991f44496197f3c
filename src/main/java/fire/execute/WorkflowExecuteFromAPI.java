/*
 * Launches a workflow run whose JSON is fetched from the server, not passed on the command line.
 * handleArgs parses the options into WorkflowExecute's static fields. main then derives the
 * workflow-executions API address from the postback URL and job id, downloads the JSON, and
 * converts it to an engine Workflow to name the Spark session. It then hands the JSON to
 * WorkflowExecuteUI.execute. A failure during execution is posted back through a
 * YARNRestWorkflowContext before the process exits with status 1.
 */
package fire.execute;

import fire.nodes.ml.NodePrintFirstNRows;
import fire.spark.CreateSparkContext;
import fire.util.http.HTTPutil;
import fire.workflowengine.Workflow;
import fire.workflowengine.YARNRestWorkflowContext;
import fire.workflowui.WorkflowSerializer;
import fire.workflowui.WorkflowUI;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Execute Workflow JSON from Spark Job
 */

public class WorkflowExecuteFromAPI {

    private static final Logger logger = LoggerFactory.getLogger(WorkflowExecuteFromAPI.class);

    public static String wffile = "";


    /**
     * Parses the options into WorkflowExecute's static fields, leaving a field untouched when its
     * option is absent. A parse error is only logged, so main continues with whatever values those
     * fields already held.
     */
    private static void handleArgs(String[] args) {
        Options options = new Options();
        options.addOption("c", "cluster", true, "Whether to run in cluster or local mode");
        options.addOption("d", "debug", true, "Whether to run the workflow in debug mode");
        options.addOption("u", "postback-url", true, "Postback url from the Spark Job to post the results back to Sparkflows");
        options.addOption("s", "sql-context", true, "Whether to use SQLContext or HIVEContext");
        options.addOption("j", "job-id", true, "Job id for this job");
        // add option for variables
        OptionBuilder.withArgName("property=value");
        // OptionBuilder keeps its settings in static state, so these calls must run in sequence
        // right before create("v"), which builds the option from them. With two arguments and the
        // '=' separator, "-v rows=10" yields the property rows=10.
        OptionBuilder.hasArgs(2);
        OptionBuilder.withValueSeparator();
        OptionBuilder.withDescription("Variables provided as key/value");
        Option option =
                OptionBuilder.create("v");
        option.setLongOpt("var");
        options.addOption(option);

        // With no arguments the usage is printed, but parsing still goes ahead on the empty array.
        if (args.length == 0) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("WorkflowExecuteFromFile", options);
        }

        CommandLineParser parser = new BasicParser();
        CommandLine cmd = null;
        try {
            cmd = parser.parse(options, args);
            if (cmd.hasOption("cluster")) {
                // initialize
                WorkflowExecute.cluster = cmd.getOptionValue("cluster");
            }
            if (cmd.hasOption("debug")) {
                // initialize
                WorkflowExecute.debug = cmd.getOptionValue("debug", "false");
            }

            if (cmd.hasOption("sql-context")) {
                // initialize
                WorkflowExecute.sql_context = cmd.getOptionValue("sql-context");
            }
            if (cmd.hasOption("postback-url")) {
                // initialize
                WorkflowExecute.postbackurl = cmd.getOptionValue("postback-url");
            }
            if (cmd.hasOption("job-id")) {

		WorkflowExecute.jobid = cmd.getOptionValue("job-id");
	    }
            //Get the variables
            if (cmd.hasOption("var")) {
                WorkflowExecute.vars = cmd.getOptionProperties("var");
            }           
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }


    public static void main(String[] args) throws Exception {

        //Handle the arguments
        logger.info("Parsing the Arguments.");
        handleArgs(args);
        //get url and jobid
        String postBackurl = WorkflowExecute.postbackurl;
        String jobId = WorkflowExecute.jobid;
        logger.info("PostBackurl: " + postBackurl);
        logger.info("JobId: " + jobId);
        
        //1. Get JSon
        String APIUrl = postBackurl.replace("messageFromSparkJob", "api/v1/workflows/workflowExecutions/" + WorkflowExecute.jobid);
        // The postback URL's messageFromSparkJob segment is replaced, so with job id 42
        // ".../messageFromSparkJob" becomes ".../api/v1/workflows/workflowExecutions/42".
        logger.debug("Getting the workflow JSON: " + APIUrl);
        String workflow_json = HTTPutil.sendGet(APIUrl);
        logger.info("Successfully got the workflow json.");
        
		//2. create spark session
        String [] contextArgs = {"cluster"};
		// The JSON is converted here only to get the workflow name for the session, while execute
		// receives the raw string. Errors up to this point leave main without being posted back.
		WorkflowUI wi = WorkflowUI.fromJSON(workflow_json);
	    fire.workflowengine.Workflow workflow = WorkflowSerializer.toFireWorkflow(wi);
	    logger.info("workflow name on execute  {}" , workflow.name);
	    // The session always gets the fixed "cluster" argument and "SQLContext", regardless of the
	    // -c and -s values parsed earlier.
	    CreateSparkContext.createSession(contextArgs,workflow.name, "SQLContext",null);
		
        YARNRestWorkflowContext yarnRestWorkflowContext = new YARNRestWorkflowContext(WorkflowExecute.postbackurl, jobId, "");

        try
	{
        	// handleArgs filled WorkflowExecute's fields, so vars and debug are copied into
        	// WorkflowExecuteUI's before execute runs.
        	WorkflowExecuteUI.vars = WorkflowExecute.vars;
        	WorkflowExecuteUI.debug = WorkflowExecute.debug;
		    //3. Execute workflow
            WorkflowExecuteUI.execute(workflow_json, yarnRestWorkflowContext, false, true,null);
        }
        catch(Exception ex)
        {
            // The failure is posted back twice, first as the throwable and then as a message,
            // before the process ends with status 1.
            yarnRestWorkflowContext.outThrowable(new NodePrintFirstNRows(), ex);
            yarnRestWorkflowContext.outFailure(new NodePrintFirstNRows(), ex.getMessage());
            System.exit(1);
        }

    }


}
