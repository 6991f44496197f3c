/*
 * Runs a workflow, given as a JSON string, on the caller's SparkSession and returns its result as
 * a Dataset or as a map of named Datasets. Every overload except the two-argument one first loads
 * the static WorkflowExecuteUI.vars from a '--var key=value' string through parseVars. Some
 * overloads also switch on debug or resolve an access token from a JWT config. After rejecting
 * empty JSON, each overload delegates to WorkflowExecuteUI.executeWithReturnDataframe. Failures
 * are reported to a fresh YARNRestWorkflowContext and rethrown wrapped in Exception; because vars
 * and debug are static, calls in one JVM share them.
 */
package fire.execute;

import fire.httpserver.ConfigurationService;
import fire.nodes.ml.NodePrintFirstNRows;
import fire.util.box.BoxAccessCodeUtil;
import fire.workflowengine.YARNRestWorkflowContext;

import java.util.HashMap;
import java.util.Objects;
import java.util.Properties;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowExecuteInIncorta {

    public static String  wffile = "";
    private static final Logger logger = LoggerFactory.getLogger(WorkflowExecuteInIncorta.class);

    /**
     * Turns a string such as '--var a=1 --var sheet=Q3 Master' into the properties a -> 1 and
     * sheet -> Q3 Master. It splits on the literal '--var' rather than on whitespace, so values
     * keep their inner spaces, and it trims each key and value. Null or blank input yields empty
     * properties.
     */
    private static Properties parseVars(String input) {
        Properties props = new Properties();

        if (input == null || input.trim().isEmpty()) {
            return props;
        }

        // Split by '--var'
        String[] pairs = input.split("--var");

        for (String pair : pairs) {
            pair = pair.trim();
            if (pair.isEmpty()) continue;

            // Only the first '=' splits, so 'k=a=b' gives k -> a=b. A piece with no '=', a leading
            // '=' ('=1') or a trailing '=' ('b=') is dropped, so keys and values are never empty.
            // A repeated key keeps its last value.
            int eqIndex = pair.indexOf('=');
            if (eqIndex > 0 && eqIndex < pair.length() - 1) {
                String key = pair.substring(0, eqIndex).trim();
                String value = pair.substring(eqIndex + 1).trim();
                props.setProperty(key, value);
            }
        }

        return props;
    }

    /**
     * Local run: starts a SparkSession on all local cores and executes a workflow read from a
     * local JSON file through the three-argument executeWF with fixed vars. It then prints the row
     * count, the rows untruncated, the column count and the schema; count() and show() are
     * separate Spark actions.
     */
    public static void main( String[] args ) throws Exception{


        SparkSession spark =  SparkSession.builder()
                .appName("Java Spark Hive Example")
                .master("local[*]")
                .getOrCreate();

        String workflowJsonUI = ReadFile.readFileFromLocalFilesystem("/Users/jdoe/Downloads/Xlsx_Reader_1626.json");
        // parseVars turns this into five vars; the path and sheet name keep their spaces because
        // only '--var' separates entries.
        String parameter = "--var inputPath=/Users/jdoe/Downloads/FY25Q3 Conso LE grouping master_ LE & foreign_5.16.2025.xlsx --var sheetName=0.1 - Hierarchy-Master --var startDataImportRow=8 --var customHeaderRow=7 --var workflow_1_HeaderHandlingMode=CUSTOM_ROW";

        Dataset data = executeWF(workflowJsonUI,spark,parameter);
        System.out.println( "==++====+" );
        System.out.println( "==++====+"  +data.count() );
        data.show(false);
        System.out.println( "++Columns Count"  + data.schema().names().length);
        data.printSchema();
        System.out.println( "==++====+" );

    }
        /**
         * Leaves WorkflowExecuteUI.vars and debug as earlier calls or settings left them, and
         * passes a null access token. A null workflowJson throws NullPointerException at the
         * length check before anything is reported. An empty one is reported as a failure and then
         * rejected.
         */
        public static Dataset executeWF(String workflowJson, SparkSession sparkSession) throws Exception {
            YARNRestWorkflowContext workflowContext = new YARNRestWorkflowContext("","","");

            if (workflowJson.length() == 0) {
                logger.info("Workflow JSON file not specified");
                workflowContext.outFailure(new NodePrintFirstNRows(), "Workflow JSON file not specified");
                throw new Exception("Workflow json is empty.");
            }

            Dataset<Row> output = null;
            try {
                ConfigurationService configurationService = new ConfigurationService();

                 output = WorkflowExecuteUI.executeWithReturnDataframe(workflowJson, workflowContext,false,false, configurationService,sparkSession,null);

                logger.info("Finished executing the Job");
            }
            catch (Throwable ex){
                // Catching Throwable means Errors are also reported to the context, once as the
                // throwable and once as its message, which may be null, before being rethrown
                // wrapped in a checked Exception.
                workflowContext.outThrowable(new NodePrintFirstNRows(), ex);
                workflowContext.outFailure(new NodePrintFirstNRows(), ex.getMessage());
                throw new Exception(ex);
            }
            return output;
        }

    /**
     * Same flow as the two-argument form, except that the shared vars are first replaced from
     * parameters.
     */
    public static Dataset executeWF(String workflowJson, SparkSession sparkSession, String parameters) throws Exception {
        YARNRestWorkflowContext workflowContext = new YARNRestWorkflowContext("","","");
        // Vars are replaced on every call. An empty or blank parameter string clears the previous
        // call's vars. They are set before the JSON check, so a call rejected
        // for empty JSON still changes them.
        WorkflowExecuteUI.vars = parseVars(parameters);

        if (workflowJson.length() == 0) {
            logger.info("Workflow JSON file not specified");
            workflowContext.outFailure(new NodePrintFirstNRows(), "Workflow JSON file not specified");
            throw new Exception("Workflow json is empty.");
        }

        Dataset<Row> output = null;
        try {
            ConfigurationService configurationService = new ConfigurationService();

            output = WorkflowExecuteUI.executeWithReturnDataframe(workflowJson, workflowContext,false,false, configurationService,sparkSession,null);

            logger.info("Finished executing the Job");
        }
        catch (Throwable ex){
            workflowContext.outThrowable(new NodePrintFirstNRows(), ex);
            workflowContext.outFailure(new NodePrintFirstNRows(), ex.getMessage());
            throw new Exception(ex);
        }
        return output;
    }
    /**
     * Adds an access token: a non-null, non-blank jwtConfig is resolved by BoxAccessCodeUtil and
     * the token is passed to the engine; otherwise null is passed.
     */
    public static Dataset executeWF(String workflowJson, SparkSession sparkSession, String parameters, String jwtConfig) throws Exception {
        YARNRestWorkflowContext workflowContext = new YARNRestWorkflowContext("","","");
        WorkflowExecuteUI.vars = parseVars(parameters);

        if (workflowJson.length() == 0) {
            logger.info("Workflow JSON file not specified");
            workflowContext.outFailure(new NodePrintFirstNRows(), "Workflow JSON file not specified");
            throw new Exception("Workflow json is empty.");
        }
        String jwtAccessToken = null;
        if (Objects.nonNull(jwtConfig) && !jwtConfig.trim().isEmpty()) {
            // Resolution runs outside the try, so if it throws, the exception propagates as-is
            // without being reported to the workflow context.
            jwtAccessToken = BoxAccessCodeUtil.resolveAccessToken(jwtConfig);
        }
        Dataset<Row> output = null;
        try {
            ConfigurationService configurationService = new ConfigurationService();

            output = WorkflowExecuteUI.executeWithReturnDataframe(workflowJson, workflowContext,false,false, configurationService,sparkSession,jwtAccessToken);

            logger.info("Finished executing the Job");
        }
        catch (Throwable ex){
            workflowContext.outThrowable(new NodePrintFirstNRows(), ex);
            workflowContext.outFailure(new NodePrintFirstNRows(), ex.getMessage());
            throw new Exception(ex);
        }
        return output;
    }

    /**
     * Unboxing debug throws NullPointerException when it is null, and this happens before the JSON
     * check.
     */
    public static Dataset executeWF(String workflowJson, SparkSession sparkSession, String parameters, String jwtConfig, Boolean debug) throws Exception {
        YARNRestWorkflowContext workflowContext = new YARNRestWorkflowContext("","","");
        WorkflowExecuteUI.vars = parseVars(parameters);
        // Only true changes WorkflowExecuteUI.debug; false leaves any earlier "true" in place, so
        // once switched on, debug stays on for later calls in the same JVM.
        if(debug){
            WorkflowExecuteUI.debug = "true";
        }
        if (workflowJson.length() == 0) {
            logger.info("Workflow JSON file not specified");
            workflowContext.outFailure(new NodePrintFirstNRows(), "Workflow JSON file not specified");
            throw new Exception("Workflow json is empty.");
        }
        String jwtAccessToken = null;
        if (Objects.nonNull(jwtConfig) && !jwtConfig.trim().isEmpty()) {
            jwtAccessToken = BoxAccessCodeUtil.resolveAccessToken(jwtConfig);
        }
        Dataset<Row> output = null;
        try {
            ConfigurationService configurationService = new ConfigurationService();

            output = WorkflowExecuteUI.executeWithReturnDataframe(workflowJson, workflowContext,false,false, configurationService,sparkSession,jwtAccessToken);

            logger.info("Finished executing the Job");
        }
        catch (Throwable ex){
            workflowContext.outThrowable(new NodePrintFirstNRows(), ex);
            workflowContext.outFailure(new NodePrintFirstNRows(), ex.getMessage());
            throw new Exception(ex);
        }
        return output;
    }

    /**
     * Multi-input form: hands the caller's named DataFrames to the eight-argument
     * executeWithReturnDataframe and returns the map of named output DataFrames it produces
     * instead of a single Dataset. Debug is not touched.
     */
    public static HashMap<String, Dataset<Row>> executeWF(String workflowJson, SparkSession sparkSession, String parameters, String jwtConfig, HashMap<String ,Dataset<Row>> inputDataFrames) throws Exception {
        YARNRestWorkflowContext workflowContext = new YARNRestWorkflowContext("","","");
        WorkflowExecuteUI.vars = parseVars(parameters);

        if (workflowJson.length() == 0) {
            logger.info("Workflow JSON file not specified");
            workflowContext.outFailure(new NodePrintFirstNRows(), "Workflow JSON file not specified");
            throw new Exception("Workflow json is empty.");
        }
        String jwtAccessToken = null;
        if (Objects.nonNull(jwtConfig) && !jwtConfig.trim().isEmpty()) {
            jwtAccessToken = BoxAccessCodeUtil.resolveAccessToken(jwtConfig);
        }
        HashMap<String, Dataset<Row>> passOutputDataFrames = null;
        try {
            ConfigurationService configurationService = new ConfigurationService();

            passOutputDataFrames = WorkflowExecuteUI.executeWithReturnDataframe(workflowJson, workflowContext,false,false, configurationService,sparkSession,jwtAccessToken, inputDataFrames);

            logger.info("Finished executing the Job");
        }
        catch (Throwable ex){
            workflowContext.outThrowable(new NodePrintFirstNRows(), ex);
            workflowContext.outFailure(new NodePrintFirstNRows(), ex.getMessage());
            throw new Exception(ex);
        }
        return passOutputDataFrames;
    }

    /**
     * Map form with the debug switch added; a null debug throws and a false one leaves the shared
     * flag unchanged, as in the five-argument Dataset form.
     */
    public static HashMap<String, Dataset<Row>> executeWF(String workflowJson, SparkSession sparkSession, String parameters, String jwtConfig, HashMap<String ,Dataset<Row>> inputDataFrames, Boolean debug) throws Exception {
        YARNRestWorkflowContext workflowContext = new YARNRestWorkflowContext("","","");
        WorkflowExecuteUI.vars = parseVars(parameters);
        if(debug){
            WorkflowExecuteUI.debug = "true";
        }
        if (workflowJson.length() == 0) {
            logger.info("Workflow JSON file not specified");
            workflowContext.outFailure(new NodePrintFirstNRows(), "Workflow JSON file not specified");
            throw new Exception("Workflow json is empty.");
        }
        String jwtAccessToken = null;
        if (Objects.nonNull(jwtConfig) && !jwtConfig.trim().isEmpty()) {
            jwtAccessToken = BoxAccessCodeUtil.resolveAccessToken(jwtConfig);
        }
        HashMap<String, Dataset<Row>> passOutputDataFrames = null;
        try {
            ConfigurationService configurationService = new ConfigurationService();

            passOutputDataFrames = WorkflowExecuteUI.executeWithReturnDataframe(workflowJson, workflowContext,false,false, configurationService,sparkSession,jwtAccessToken, inputDataFrames);

            logger.info("Finished executing the Job");
        }
        catch (Throwable ex){
            workflowContext.outThrowable(new NodePrintFirstNRows(), ex);
            workflowContext.outFailure(new NodePrintFirstNRows(), ex.getMessage());
            throw new Exception(ex);
        }
        return passOutputDataFrames;
    }
}
