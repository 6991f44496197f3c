package fire.execute;

import fire.workflowengine.YARNRestWorkflowContext;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Execute Workflow JSON from Spark Job
 *
 */

public class WorkflowExecuteFromJson {

    private static final Logger logger = LoggerFactory.getLogger(
            WorkflowExecuteFromJson.class);
    public static String wfjson = "";


    /**
     * Parses the command line into WorkflowExecuteUI's static fields. The workflow JSON comes
     * directly from -w into wfjson. A parse failure is logged and rethrown.
     */
    private static void handleArgs(String[] args) {
        Options options = new Options();
        options.addOption("c", "cluster", true, "Whether to run in cluster or local mode");
        options.addOption("d", "debug", true, "Whether to run the workflow in debug mode");
        options.addOption("u", "postback-url", true, "Postback url from the Spark Job to post the results back to Sparkflows");
        options.addOption("s", "sql-context", true, "Whether to use SQLContext or HIVEContext");
        options.addOption("j", "job-id", true, "Job id for this job");
        options.addOption("w", "workflow-json", true, "JSON workflow to execute as a Spark Job");
        // add option for variables
        OptionBuilder.withArgName("property=value");
        // Each -v value is split at '=', so "-v a=1" becomes property a with value 1. These
        // builder calls must come right before create("v").
        OptionBuilder.hasArgs(2);
        OptionBuilder.withValueSeparator();
        OptionBuilder.withDescription("Variables provided as key/value");
        Option option =
                OptionBuilder.create("v");
        option.setLongOpt("var");
        options.addOption(option);

        if (args.length == 0) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("WorkflowExecuteFromJson", options);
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
            if (cmd.hasOption("postback-url")) {
                // initialize
                WorkflowExecuteUI.postbackurl = cmd.getOptionValue("postback-url");
            }
            if (cmd.hasOption("workflow-json")) {
                //get the JSON where the escaped Quotes are given
                wfjson = cmd.getOptionValue("workflow-json");
            }
            if (cmd.hasOption("job-id")) {
                // initialize
                WorkflowExecuteUI.jobid = cmd.getOptionValue("job-id");
            }
            //Get the variables
            if (cmd.hasOption("var")) {
                WorkflowExecuteUI.vars = cmd.getOptionProperties("var");
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }


    public static void main(String[] args) throws Exception {

        //print the args here
        if(args != null )
        { int argSize = args.length;
            for(int i=0;i<argSize;i++)
            {
                logger.info("arg "+i+" "+ args[i]);
            }
        }


        // If -w is absent, wfjson stays "", and main returns normally without
        // creating a context or posting anything back.
        handleArgs(args);

        //get the workflow json
        if (wfjson.length() == 0) {
            logger.info("Workflow JSON not specified");
            return;
        }

        // HTML entities are decoded first, then Java escapes. For example, {&quot;n&quot;:\"x\"}
        // becomes {"n":\"x\"}, then {"n":"x"}.
        String unescapedHtmlWfJson =  StringEscapeUtils.unescapeHtml3(wfjson);
        String unescapedWfJson = StringEscapeUtils.unescapeJava(unescapedHtmlWfJson);

        String workflow_json = unescapedWfJson;


        YARNRestWorkflowContext yarnRestWorkflowContext = new YARNRestWorkflowContext(WorkflowExecuteUI.postbackurl, WorkflowExecuteUI.jobid, "");

        // There is no try here, so an exception from execute leaves main without outFailure being
        // posted.
        WorkflowExecuteUI.execute(workflow_json, yarnRestWorkflowContext,false, false,null);

    }


}
