/*
 * Runs a workflow as a Spark job whose JSON is downloaded from the server's workflow-executions
 * API, with results reported back over REST. handleArgs parses the options into
 * WorkflowExecuteUI's static fields and also performs the download into wfJson, so it must run
 * before main builds anything. main then creates a YARNRestWorkflowContext from the postback URL,
 * job id and Hive URL. It fills a ConfigurationService from the positional OpenLineage settings
 * and passes both with the JSON to WorkflowExecuteUI.execute. A Throwable from configuration or
 * execution is posted back, and the process exits with status 1.
 */
package fire.execute;

import fire.httpserver.ConfigurationService;
import fire.nodes.ml.NodePrintFirstNRows;
import fire.util.http.HTTPutil;
import fire.workflowengine.YARNRestWorkflowContext;

import java.util.Objects;
import java.util.Properties;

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
 * Called from YARN REST and returns result back using REST
 */

public class WorkflowExecuteFromFile {

    /**
     * JSON workflow to use
     */
    public static String wfJson = "";
  
    private static final Logger logger = LoggerFactory.getLogger(WorkflowExecuteFromFile.class);

  
    /**
     * Absent options leave their WorkflowExecuteUI fields as they were. Any exception, including a
     * failed download, is logged and swallowed, so after a single call wfJson stays the empty
     * string and main still passes it on.
     */
    private static void handleArgs(String[] args) {
        Options options = new Options();
        options.addOption("c", "cluster", true, "Whether to run in cluster or local mode");
        options.addOption("d", "debug", true, "Whether to run the workflow in debug mode");
        options.addOption("u", "postback-url", true, "Postback url from the Spark Job to post the results back to Sparkflows");
        options.addOption("s", "sql-context", true, "Whether to use SQLContext or HIVEContext");
        options.addOption("h", "hive-url", true, "HIVE URL");
        options.addOption("j", "job-id", true, "Job id for this job");
        options.addOption("l","open-lineage-conf",true,"Lineage configurations");
        // add option for variables
        OptionBuilder.withArgName("property=value");
        // OptionBuilder holds static state, so these calls must run in this order just before
        // create("v"). With the separator, "-v k=v" becomes property k with value v.
        OptionBuilder.hasArgs(2);
        OptionBuilder.withValueSeparator();
        OptionBuilder.withDescription("Variables provided as key/value");
        Option option =
                OptionBuilder.create("v");
        option.setLongOpt("var");
        options.addOption(option);

        // Usage is printed for an empty command line, yet parsing still proceeds.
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
                WorkflowExecuteUI.cluster = cmd.getOptionValue("cluster");
            }
            if (cmd.hasOption("debug")) {
                // initialize 
                WorkflowExecuteUI.debug = cmd.getOptionValue("debug");
            }

            if (cmd.hasOption("sql-context")) {
                // initialize
                WorkflowExecuteUI.sql_context = cmd.getOptionValue("sql-context");
            }

            if (cmd.hasOption("hive-url"))
            {
                WorkflowExecuteUI.hive_url = cmd.getOptionValue("hive-url");
                if (WorkflowExecuteUI.hive_url != null) {
                    // Every single quote is removed, not only the surrounding ones, so a value
                    // passed as 'abc' is stored as abc.
                    if (WorkflowExecuteUI.hive_url.contains("'")) {
                        WorkflowExecuteUI.hive_url = WorkflowExecuteUI.hive_url.replace("'", "");
                    }
                }
                logger.info("hive-url : " + WorkflowExecuteUI.hive_url );
            }

            if (cmd.hasOption("postback-url")) {
                // initialize
                WorkflowExecuteUI.postbackurl = cmd.getOptionValue("postback-url");
            }
            if (cmd.hasOption("job-id")) {
                // initialize
                WorkflowExecuteUI.jobid = cmd.getOptionValue("job-id");
            }
            //Get the variables
            if (cmd.hasOption("var")) {
                WorkflowExecuteUI.vars = cmd.getOptionProperties("var");
            }

            if (cmd.hasOption("open-lineage-conf")){
                //initialize the openlineage configuration
                String lineageConfigs =  cmd.getOptionValue("open-lineage-conf");
                // The split is positional on commas. String.split drops trailing empty fields, so
                // "a,b,," gives two entries and leaves the later settings unset.
                WorkflowExecuteUI.openLineageConfigs = lineageConfigs.split(",");
            }

            //Post back to get the workflow JSON
            String APIUrl = WorkflowExecuteUI.postbackurl.replace("messageFromSparkJob","api/v1/workflows/workflowExecutions/"+ WorkflowExecuteUI.jobid);
            // The URL is the postback URL with messageFromSparkJob replaced by the executions path
            // plus the job id. For job 7 this gives ".../api/v1/workflows/workflowExecutions/7".
            logger.debug("Getting the workflow JSON: " + APIUrl );
            wfJson = HTTPutil.sendGet(APIUrl);
        } catch (Exception ex) {

            logger.error(ex.getMessage(), ex);
        }
    }


    public static void main(String[] args) throws Exception {

        //print the args here
        if(args != null )
        { int argSize = args.length;
            // Each argument is logged with its index before parsing, so the raw command line is
            // visible even when parsing fails.
            for(int i=0;i<argSize;i++)
            {
                logger.info("arg "+i+" "+ args[i]);
            }
        }

        handleArgs(args);

        Properties vars = WorkflowExecuteUI.vars;

        // The context is created outside the try block, so a failure while creating it is not
        // posted back.
        YARNRestWorkflowContext yarnRestWorkflowContext = new YARNRestWorkflowContext(WorkflowExecuteUI.postbackurl, WorkflowExecuteUI.jobid, WorkflowExecuteUI.hive_url);
        try
        {
            // A fresh ConfigurationService is built for each run and passed to execute, whereas
            // the API and JSON launchers pass null there.
            ConfigurationService configurationService = new ConfigurationService();


                    // Settings map by position: 0 listeners, 1 transport type, 2 endpoint, 3
                    // namespace, 4 disabled facets, 5 debug facet, 6 enable flag. With "L,http,E"
                    // only the first three are set. Lineage is enabled only when a seventh entry
                    // equals exactly "true".
                    if(Objects.nonNull(WorkflowExecuteUI.openLineageConfigs) && WorkflowExecuteUI.openLineageConfigs.length >0) {
                        configurationService.openLineage_spark_extraListeners = WorkflowExecuteUI.openLineageConfigs[0]; //"openlineage_spark_extraListeners";
                        if (WorkflowExecuteUI.openLineageConfigs.length > 1) configurationService.openLineage_transport_type = WorkflowExecuteUI.openLineageConfigs[1]; //openlineage_transport_type
                        if (WorkflowExecuteUI.openLineageConfigs.length > 2) configurationService.openLineage_end_point = WorkflowExecuteUI.openLineageConfigs[2]; //openlineage_end_point;
                        if (WorkflowExecuteUI.openLineageConfigs.length > 3) configurationService.openlineage_nameSpace_name = WorkflowExecuteUI.openLineageConfigs[3]; //openlineage_nameSpace_name;
                        if (WorkflowExecuteUI.openLineageConfigs.length > 4) configurationService.openlineage_facets_disabled = WorkflowExecuteUI.openLineageConfigs[4]; //openlineage_facets_disabled
                        if (WorkflowExecuteUI.openLineageConfigs.length > 5) configurationService.openlineage_debug_facet = WorkflowExecuteUI.openLineageConfigs[5]; //openlineage_debug_facet
                        if (WorkflowExecuteUI.openLineageConfigs.length > 6 && "true".equals(WorkflowExecuteUI.openLineageConfigs[6])) {
                            configurationService.openLineage_enabled = true;
                        }
                        logger.info("Configurations : {}", configurationService);
                    }
                logger.info("Configurations : {}", configurationService);
            //Execute the workflow
             WorkflowExecuteUI.execute(wfJson, yarnRestWorkflowContext, false, false,configurationService);
        }
        catch(Throwable ex)
        {
            // Catching Throwable posts back errors as well as exceptions, first as a throwable and
            // then as a failure message, before exiting with status 1.
            yarnRestWorkflowContext.outThrowable(new NodePrintFirstNRows(), ex);
            yarnRestWorkflowContext.outFailure(new NodePrintFirstNRows(), ex.getMessage());
            System.exit(1);
        }

        // Reached only when execute returns normally.
        logger.info("Finished executing the Job");
    }


}
