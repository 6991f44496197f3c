/*
 * Command-line entry that runs one workflow job. It parses options into static fields of
 * WorkflowExecuteUI, then reads the postback URL and job id back from them. From that URL it
 * derives an API path, fetches the workflow JSON over HTTP and runs it with
 * WorkflowExecuteUI.execute. handleArgs must run before execute, because both execute's inputs and
 * the engine's settings come from those shared statics. A failed run is reported through a
 * YARNRestWorkflowContext bound to the same URL and job id, and the process exits with status 1.
 */
package fire.execute;

import fire.nodes.ml.NodePrintFirstNRows;
import fire.util.http.HTTPutil;
import fire.workflowengine.YARNRestWorkflowContext;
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
 * Workflow Executor that uses livy
 */
public class WorkflowExecuteLivy {
    private static final Logger logger = LoggerFactory.getLogger(WorkflowExecuteLivy.class);
    /***
     * Parse the command line arguments
     */
    private static void handleArgs(String[] args, WorkflowExecuteUI workflowExecuteUI) {
        final Options options = new Options();
        options.addOption("d", "debug", true, "Whether to run the workflow in debug " +
                "mode");
        options.addOption("u", "postback-url", true,
                "Postback url from the Spark " +
                        "Job to post the results back to Sparkflows");
        options.addOption("s", "sql-context", true, "Whether to use SQLContext or HIVEContext");
        options.addOption("j", "job-id", true, "Job id for this job");
        options.addOption("h", "hive-url", true, "HIVE URL");
        options.addOption("a", "access-key", true, "Access Key");
        options.addOption(null, "secret-key", true, "Secret Key");
        options.addOption("c", "cluster", true, "Whether to run in cluster or local mode");
        options.addOption("e", "endpoint", true, "Endpoint");

        // OptionBuilder keeps its settings in static state, so these calls must come right before
        // create("v"). With two values split at '=', '--var rows=10' stores rows -> 10, and
        // repeated --var options accumulate into the properties read by getOptionProperties.
        OptionBuilder.withArgName("property=value");
        OptionBuilder.hasArgs(2);
        OptionBuilder.withValueSeparator();
        OptionBuilder.withDescription("Variables provided as key/value");
        Option property = OptionBuilder.create("v");
        property.setLongOpt("var");
        options.addOption(property);

        if (args.length == 0) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("WorkflowExecuteLivy1", options);

        }

        CommandLineParser parser = new BasicParser();
        CommandLine cmd = null;

        try {
            cmd = parser.parse(options, args);

            if (cmd.hasOption("cluster")) {
                WorkflowExecuteUI.cluster = cmd.getOptionValue("cluster");
            }

            if (cmd.hasOption("debug")) {
                WorkflowExecuteUI.debug = cmd.getOptionValue("debug", "false");
            }

            if (cmd.hasOption("sql-context")) {
                WorkflowExecuteUI.sql_context = cmd.getOptionValue("sql-context");
            }
            if (cmd.hasOption("postback-url")) {
                WorkflowExecuteUI.postbackurl = cmd.getOptionValue("postback-url");
            }
            if (cmd.hasOption("job-id")) {
                WorkflowExecuteUI.jobid = cmd.getOptionValue("job-id");
            }
            if (cmd.hasOption("hive-url")) {
                WorkflowExecuteUI.hive_url = cmd.getOptionValue("hive-url");

                // A hive-url containing 'hive' has its single quotes stripped and forces
                // HIVEContext. Because this runs after the sql-context check, it overrides any
                // --sql-context value.
                if(WorkflowExecuteUI.hive_url != null && WorkflowExecuteUI.hive_url.contains("hive"))
                {
                    WorkflowExecuteUI.hive_url = WorkflowExecuteUI.hive_url.replace("'","");
                    WorkflowExecuteUI.sql_context = "HIVEContext";
                }

                logger.info("hive-url : " + WorkflowExecuteUI.hive_url);
            }

            if (cmd.hasOption("access-key")) {
                WorkflowExecuteUI.accesskey = cmd.getOptionValue("access-key");
            }

            if (cmd.hasOption("secret-key")) {
                WorkflowExecuteUI.secretkey = cmd.getOptionValue("secret-key");
            }

            if (cmd.hasOption("endpoint")) {
                WorkflowExecuteUI.endpoint = cmd.getOptionValue("endpoint");
            }

            if (cmd.hasOption("var")) {
                WorkflowExecuteUI.vars = cmd.getOptionProperties("var");
            }


        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    public static void main(String[] args) throws Exception {

        logger.info("Parsing the Arguments.");

        // Arguments are logged with their index. The value after --secret-key or -s is masked;
        // -s is the short name of sql-context, so that value is masked too.
        for (int i = 0; i < args.length; i++) {
            // keep the secret key value out of the logs
            if (i > 0 && ("--secret-key".equals(args[i - 1]) || "-s".equals(args[i - 1]))) {
                logger.info(i + " === ****");
            } else {
                logger.info(i + " === " + args[i]);
            }
        }

        // postback-url must have been given: execute calls replace on it, and a null value throws
        // NullPointerException.
        WorkflowExecuteUI workflowExecuteUI = new WorkflowExecuteUI();

        //Arguments
        handleArgs(args, workflowExecuteUI);

        //Sparkflows url which provides the workflow JSON
        String postBackurl = WorkflowExecuteUI.postbackurl;
        //jobId
        String jobId = WorkflowExecuteUI.jobid;

        logger.info("PostBackurl: " + postBackurl);
        logger.info("JobId: " + jobId);


        execute(postBackurl, jobId, workflowExecuteUI);

    }

    /**
     * The API URL comes from replacing the marker in the postback URL: for job id 42,
     * '.../messageFromSparkJob' becomes '.../api/v1/workflows/workflowExecutions/42'. A URL
     * without that marker is used unchanged.
     */
    public static void execute(String  webserverURL,  String jobId, WorkflowExecuteUI workflowExecuteUI) throws Exception {



        String[] contextargs = new String[] {"cluster"};

        //Construct the API Url to get the workflow execution JSON
        String APIUrl = webserverURL.replace("messageFromSparkJob", "api/v1/workflows/workflowExecutions/" + jobId);

        //Get the workflow execution JSON
        logger.info("Getting the workflow JSON: " + APIUrl);

        // The HTTP fetch and the JSON parse run outside the try, so their failures escape to the
        // caller unreported rather than ending in exit status 1.
        String workflowJson = HTTPutil.sendGet(APIUrl);

        logger.info("Successfully got the workflow json.");

        //read from json and get the workflow name
        WorkflowUI workflowUI = WorkflowUI.fromJSON(workflowJson);
        // The parsed WorkflowUI is used here only to log the workflow name; execution works from
        // the raw JSON string.
        logger.info("workflow name on execute livy {}",workflowUI.getName());

        //Initializing the workflow context
        YARNRestWorkflowContext workflowContext = new YARNRestWorkflowContext(webserverURL, jobId, "");


        try {

            // Any Exception is reported to the context as a throwable and as a message, and then
            // the JVM exits with status 1. Errors are not caught here and propagate instead.
            WorkflowExecuteUI.execute(workflowJson, workflowContext, false, true,null);

        } catch (Exception ex) {
            workflowContext.outThrowable(new NodePrintFirstNRows(), ex);
            workflowContext.outFailure(new NodePrintFirstNRows(), ex.getMessage());
            System.exit(1);
        }

    }
}
