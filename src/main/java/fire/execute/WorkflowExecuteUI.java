/*
 * Turns a workflow JSON into an executable workflow and runs it on Spark. Every entry point
 * follows the same path: it substitutes parameter values into the JSON, deserializes it through
 * WorkflowUI and WorkflowSerializer, and rejects workflows that mix streaming and structured
 * streaming nodes. It then builds a JobContext over a SparkSession or a JavaStreamingContext,
 * copies the class's static settings into it, and dispatches to the batch, streaming or structured
 * streaming runner. Those public static fields are shared, process-wide state, so they must be
 * assigned before any entry point is called. Failures are reported to the YARNRestWorkflowContext
 * before being rethrown. The variants differ in where the Spark session comes from and in what
 * they return.
 */
package fire.execute;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fire.context.JobContext;
import fire.context.JobContextImpl;
import fire.context.JobStreamingContextImpl;
import fire.httpserver.ConfigurationService;
import fire.metrics.CustomWorkflowListener;
import fire.nodes.dataset.NodeDatasetInMemory;
import fire.nodes.ml.NodeALS;
import fire.nodes.ml.NodePrintFirstNRows;
import fire.output.OutputMetrics;
import fire.spark.CreateSparkContext;
import fire.workflowengine.Node;
import fire.workflowengine.NodeLogAppender;
import fire.workflowengine.Workflow;
import fire.workflowengine.YARNRestWorkflowContext;
import fire.workflowenginestreaming.WorkflowStreaming;
import fire.workflowenginestreaming.WorkflowStructuredStreaming;
import fire.workflowui.WorkflowSerializer;
import fire.workflowui.WorkflowUI;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.spark.SparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowExecuteUI {

	private static final Logger logger = LoggerFactory.getLogger(WorkflowExecuteUI.class);

	/**
	 * Passed to CreateSparkContext.createSession as the SQL context type and copied into
	 * jobContext.sql_context by every entry point.
	 */
	public static String sql_context = "SQLContext";
	/**
	 * Copied into jobContext.JDBC_DB_URL by every entry point.
	 */
	public static String hive_url = "";
	/**
	 * Only the exact string "false" selects local mode; any other value, including "False" or "
	 * false", leaves cluster mode.
	 */
	public static String cluster = "true";
	/**
	 * Compared case-insensitively with "true". execute trims it first and the other entry points
	 * do not, so " true" turns debug on only in execute.
	 */
	public static String debug = "false";
	public static String postbackurl = "localhost";
	public static String jobid = "1";
	/**
	 * Parameter values that are substituted into the workflow JSON and exposed to nodes as
	 * jobContext.commandLineParameters. While this is null, updateVarsFromWorkflow adds nothing.
	 */
	public static Properties vars = null;
	public static String openLineageConfigs[] = null;
	//For S3a keys
	public static String endpoint = null;
	/**
	 * Expected to be Base64 text. It is decoded before being set as the S3a access key, and when
	 * it is non-null it also selects the simple credentials provider.
	 */
	public static String accesskey = null;
	/**
	 * Also expected to be Base64 text, decoded before being set as the S3a secret key. It is
	 * applied independently of accesskey.
	 */
	public static String secretkey = null;
	
	/**
	 * Parses a sample argument string and prints it, which shows the parser yielding key1=val1 and
	 * key2=val2 despite the extra spaces.
	 */
	public static void main(String[] args) {
		Properties properties = WorkflowExecuteUI.varsStringtoProperties("  --var   key1=val1    --var   key2=val2");
		System.out.println(properties);
	}
	
	/**
	 * Splits on the token "--var", trims each segment and splits it at the first "=" only. For
	 * example, "  --var   key1=val1    --var   key2=val2" trims and splits into "", "   key1=val1
	 * " and "   key2=val2"; the empty first part is skipped and the others give key1=val1 and
	 * key2=val2. "a=b=c" gives key "a" with value "b=c". Spaces around "=" are kept, so "k = v"
	 * gives key "k " and value " v". Null or blank input returns an empty Properties.
	 */
	public static Properties varsStringtoProperties(String varsString) {
		Properties result = new Properties();
		if (varsString == null || varsString.trim().length() == 0)
			return result;
		String[] tempArr = varsString.trim().split("--var");
		for (int i = 0; i < tempArr.length; i++) {
			// The first segment is "" whenever the trimmed input starts with "--var". A segment of
			// only spaces passes this check but trims to text with no "=", so the length check
			// below drops it.
			if (!tempArr[i].equals("")) {
				String[] split = tempArr[i].trim().split("=", 2);
				// Segments without any "=" are silently ignored.
				if (split.length == 2) {
					result.put(split[0], split[1]);
				}
			}
		}
		return result;
	}
	
	/**
	 * Merges the parameters saved in the workflow into vars without overriding them, so a value
	 * already present in vars wins over the saved one. Nothing happens when vars is null or the
	 * saved parameters are blank.
	 */
	public static void updateVarsFromWorkflow(WorkflowUI workflowUI) {
		String parametersInWorkflow = workflowUI.getParameters();
		// Reading vars from the Workflow saved
		if (parametersInWorkflow != null && parametersInWorkflow.trim().length() > 0) {
			Properties tempProperties = WorkflowExecuteUI.varsStringtoProperties(parametersInWorkflow.trim());
			Set<String> keys = tempProperties.stringPropertyNames();
			for (String key : keys) {
				if (vars != null && vars.getProperty(key) == null)
					vars.setProperty(key, tempProperties.getProperty(key));
			}
		}
	}
	
	/**
	 * Runs a workflow on a Spark session or streaming context that it creates itself. It applies
	 * the S3a settings, runs the workflow, and for batch runs outside Databricks stops the session
	 * and sends metrics afterwards.
	 */
	public static void execute(String workflowJson, YARNRestWorkflowContext workflowContext, boolean isDatabricks, boolean isLivy, ConfigurationService configurationService)
			throws Exception {


		Workflow wf = null;
		String category = "-";
		try {
			// Substitution happens on the raw JSON before parsing, so placeholders are already
			// resolved when nodes are built.
			workflowJson = WorkflowSerializer.updateParametersInWorkflowJson(workflowJson, vars);
			WorkflowUI workflowUI = WorkflowUI.fromJSON(workflowJson);
			category = workflowUI.getCategory();
			wf = WorkflowSerializer.toFireWorkflow(workflowUI);

		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			// A fresh NodePrintFirstNRows serves as the node the failure is reported against,
			// because no workflow node exists yet at this point. The rethrown exception carries
			// only the message, so the logged stack trace is the record of the original cause.
			workflowContext.outThrowable(new NodePrintFirstNRows(), ex);
			workflowContext.outFailure(new NodePrintFirstNRows(), ex.getMessage());
			throw new Exception("Failed in workflow deserialization: " + ex.getMessage());
		}

		boolean isStreaming = wf.isStreamingWorkflow();
		boolean isStructureStreaming = wf.isStructuredStreamingWorkflow();
		boolean isH2OWorkflow = wf.isH2OWorkflow();

		// The two streaming kinds need different runners and contexts, so a workflow holding both
		// is reported and rejected before any Spark context is created.
		if (isStreaming && isStructureStreaming) {
			Exception ex = new Exception("Workflow cannot contain both streaming and structured streaming nodes");
			workflowContext.outThrowable(new NodePrintFirstNRows(), ex);
			workflowContext.outFailure(new NodePrintFirstNRows(), ex.getMessage());
			throw ex;
		}

		// The batch duration is used only when a JavaStreamingContext is created below.
		int durationInSeconds = wf.getBatchDurationInSeconds();

		SparkSession spark = null;
		JavaStreamingContext streamingContext = null;
		String mode = "cluster";

		if (WorkflowExecuteUI.cluster.equals("false")) {
			mode = "local";
		}

		// The mode string is the only argument handed to CreateSparkContext.
		String[] contextargs = new String[] { mode };

		// Batch and structured streaming workflows both run on a SparkSession; only DStream
		// streaming gets a JavaStreamingContext. Clearing the catalog cache drops any tables
		// cached in the session before this run starts.
		if (isStreaming == false) {
			spark = CreateSparkContext.createSession(contextargs, wf.name, WorkflowExecuteUI.sql_context, configurationService);
			spark.catalog().clearCache();
		} else {
			streamingContext = CreateSparkContext.createStreaming(contextargs, durationInSeconds, wf.name);
		}

		// Access and secret Keys
		SparkContext sc = spark != null ? spark.sparkContext() : streamingContext.sparkContext().sc();
		if (WorkflowExecuteUI.accesskey != null) {
			sc.hadoopConfiguration().set("fs.s3a.aws.credentials.provider",
					"org.apache.hadoop.fs.s3a.SimpleAWSCredentialsProvider");
			// Base64 decoding throws IllegalArgumentException on invalid text. This happens
			// outside the try blocks, so such an error propagates without being reported to
			// workflowContext. The bytes are turned into text with the platform default charset.
			byte[] access_keyBytes = Base64.getDecoder().decode(WorkflowExecuteUI.accesskey);
			String access_key_string = new String(access_keyBytes);
			sc.hadoopConfiguration().set("fs.s3a.access.key", access_key_string);
		}

		if (WorkflowExecuteUI.secretkey != null) {
			byte[] secret_key_Bytes = Base64.getDecoder().decode(WorkflowExecuteUI.secretkey);
			String secret_key_string = new String(secret_key_Bytes);
			sc.hadoopConfiguration().set("fs.s3a.secret.key", secret_key_string);
		}

		// The endpoint is set as given, with no decoding.
		if (WorkflowExecuteUI.endpoint != null) {
			sc.hadoopConfiguration().set("fs.s3a.endpoint", WorkflowExecuteUI.endpoint);
		}

		JobContext jobContext = null;
		// The context type follows the same streaming split as the Spark context, so nodes see
		// either a session-backed or a streaming-backed JobContext.
		if (isStreaming == false) {
			jobContext = new JobContextImpl(spark, workflowContext);
		} else {
			jobContext = new JobStreamingContextImpl(streamingContext, workflowContext);
		}

		jobContext.sql_context = WorkflowExecuteUI.sql_context;
		jobContext.commandLineParameters = WorkflowExecuteUI.vars;
		
		jobContext.JDBC_DB_URL = WorkflowExecuteUI.hive_url;
		// The job id and post-back URL come from the workflow context, not from the static jobid
		// and postbackurl fields.
		jobContext.jobId = workflowContext.fireWorkflowJobID;
		jobContext.postBackUrl = workflowContext.allaRaServerPostBackURL;
		jobContext.category = category;
		// The LEGACY time parser policy makes Spark SQL parse dates and times with the older
		// SimpleDateFormat rules. Only this entry point sets it.
		jobContext.session().conf().set("spark.sql.legacy.timeParserPolicy", "LEGACY");

		// Livy takes precedence over Databricks, and Databricks over the deploy mode. Because mode
		// is always "local" or "cluster", one of the four branches always applies.
		if (isLivy) {
			jobContext.runningOn = JobContext.RUNNING_LIVY;
		} else if (isDatabricks) {
			jobContext.runningOn = JobContext.RUNNING_DATABRICKS;
		} else if (mode.equals("local")) {
			jobContext.runningOn = JobContext.RUNNING_LOCALLY;
		} else if (mode.equals("cluster")) {
			jobContext.runningOn = JobContext.RUNNING_CLUSTER;
		}
		
		if (WorkflowExecuteUI.debug.trim().equalsIgnoreCase("true"))
			jobContext.debug = true;
		else
			jobContext.debug = false;

		// Called only after every field above is populated and before any workflow runner starts.
		jobContext.sqlctx();

		try {

			// Structured streaming is checked first. Since mixed workflows were rejected earlier,
			// exactly one branch runs.
			if (isStructureStreaming) {
				executeStructuredStreamingWorkflow(jobContext, wf);
			} else if (isStreaming == false) {
				executeWorkflow(jobContext, wf);
			} else {
				executeStreamingWorkflow(jobContext, wf);
			}
		} catch (Throwable ex) {
			logger.error(ex.getMessage(), ex);
			workflowContext.outThrowable(new NodePrintFirstNRows(), ex);
			if (!isStreaming && !isStructureStreaming && !isDatabricks) {
				spark.stop();
				outputMetrics(jobContext);
			}

			throw new Exception("Failed to execute the workflow: \n " + ex.getMessage());
		}

		// On success a batch run also stops its own session. On Databricks the session is left
		// running.
		if (!isStreaming && !isStructureStreaming && !isDatabricks) {
			spark.stop();
			
			outputMetrics(jobContext);
		}
		
		// For DStream workflows the runner only defines the pipeline. start() begins processing
		// and awaitTermination blocks until the context stops, after which metrics are sent.
		// Structured streaming runs are neither awaited nor stopped here.
		if (isStreaming) {
			streamingContext.start();
			streamingContext.awaitTermination();
			outputMetrics(jobContext);
		}

	}
	
	/**
	 * Works like execute but can feed inputData into the first in-memory dataset node, and it
	 * returns the workflow's latest dataframe as a JSON array string. Unlike execute, it does not
	 * set the legacy time parser policy, does not trim the debug flag, and does not stop the
	 * session on success.
	 */
	public static String executeWithReturnData(String workflowJson, YARNRestWorkflowContext workflowContext, boolean isDatabricks, boolean isLivy, ConfigurationService configurationService, String inputData)
			throws Exception {


		Workflow wf = null;
		String category = "-";
		try {
			workflowJson = WorkflowSerializer.updateParametersInWorkflowJson(workflowJson, vars);
			WorkflowUI workflowUI = WorkflowUI.fromJSON(workflowJson);
			category = workflowUI.getCategory();
			wf = WorkflowSerializer.toFireWorkflow(workflowUI);
			// Only the first NodeDatasetInMemory found receives the input; the break below skips
			// any later ones.
			for (Node node : wf.nodes) {
				if (node instanceof NodeDatasetInMemory) {
					NodeDatasetInMemory datasetInMemoryNode = (NodeDatasetInMemory) node;
					// For the "json" data type the input is passed through as is. Otherwise it
					// must be a JSON object with "data" and "columns" keys, and the text of
					// each becomes the data and the field definitions. A missing key makes get
					// return null, and the resulting exception is reported as a deserialization
					// failure.
					if ("json".equals(datasetInMemoryNode.getDataType())) {
						// Null or empty input leaves the node's configured data untouched.
						if (inputData != null && !inputData.isEmpty()) {
							datasetInMemoryNode.setDataStr(inputData);
						}
					} else {
						if (inputData != null && !inputData.isEmpty()) {
							// Deserialize inputData and set data and columns
							ObjectMapper objectMapper = new ObjectMapper();
							// Invalid JSON makes readTree throw, and the catch below reports it as
							// a deserialization failure.
							JsonNode jsonNode = objectMapper.readTree(inputData);
							// asText returns the text of a JSON string as is, the textual form of
							// a number, and an empty string for an object or array value, so
							// "data" and "columns" should be JSON strings.
							String dataString = jsonNode.get("data").asText();
							String columnString = jsonNode.get("columns").asText();
							datasetInMemoryNode.setDataStr(dataString);
							datasetInMemoryNode.setFieldDefsStr(columnString);
						}
					}
					break;
				}
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			workflowContext.outThrowable(new NodePrintFirstNRows(), ex);
			workflowContext.outFailure(new NodePrintFirstNRows(), ex.getMessage());
			throw new Exception("Failed in workflow deserialization: " + ex.getMessage());
		}

		boolean isStreaming = wf.isStreamingWorkflow();
		boolean isStructureStreaming = wf.isStructuredStreamingWorkflow();
		boolean isH2OWorkflow = wf.isH2OWorkflow();

		if (isStreaming && isStructureStreaming) {
			Exception ex = new Exception("Workflow cannot contain both streaming and structured streaming nodes");
			workflowContext.outThrowable(new NodePrintFirstNRows(), ex);
			workflowContext.outFailure(new NodePrintFirstNRows(), ex.getMessage());
			throw ex;
		}

		int durationInSeconds = wf.getBatchDurationInSeconds();

		SparkSession spark = null;
		JavaStreamingContext streamingContext = null;
		String mode = "cluster";

		if (WorkflowExecuteUI.cluster.equals("false")) {
			mode = "local";
		}

		String[] contextargs = new String[] { mode };

		if (isStreaming == false) {
			spark = CreateSparkContext.createSession(contextargs, wf.name, WorkflowExecuteUI.sql_context, configurationService);
			spark.catalog().clearCache();
		} else {
			streamingContext = CreateSparkContext.createStreaming(contextargs, durationInSeconds, wf.name);
		}

		// Access and secret Keys
		SparkContext sc = spark != null ? spark.sparkContext() : streamingContext.sparkContext().sc();
		if (WorkflowExecuteUI.accesskey != null) {
			sc.hadoopConfiguration().set("fs.s3a.aws.credentials.provider",
					"org.apache.hadoop.fs.s3a.SimpleAWSCredentialsProvider");
			byte[] access_keyBytes = Base64.getDecoder().decode(WorkflowExecuteUI.accesskey);
			String access_key_string = new String(access_keyBytes);
			sc.hadoopConfiguration().set("fs.s3a.access.key", access_key_string);
		}

		if (WorkflowExecuteUI.secretkey != null) {
			byte[] secret_key_Bytes = Base64.getDecoder().decode(WorkflowExecuteUI.secretkey);
			String secret_key_string = new String(secret_key_Bytes);
			sc.hadoopConfiguration().set("fs.s3a.secret.key", secret_key_string);
		}

		if (WorkflowExecuteUI.endpoint != null) {
			sc.hadoopConfiguration().set("fs.s3a.endpoint", WorkflowExecuteUI.endpoint);
		}

		JobContext jobContext = null;
		if (isStreaming == false) {
			jobContext = new JobContextImpl(spark, workflowContext);
		} else {
			jobContext = new JobStreamingContextImpl(streamingContext, workflowContext);
		}

		jobContext.sql_context = WorkflowExecuteUI.sql_context;
		jobContext.commandLineParameters = WorkflowExecuteUI.vars;

		jobContext.JDBC_DB_URL = WorkflowExecuteUI.hive_url;
		jobContext.jobId = workflowContext.fireWorkflowJobID;
		jobContext.postBackUrl = workflowContext.allaRaServerPostBackURL;
		jobContext.category = category;

		if (isLivy) {
			jobContext.runningOn = JobContext.RUNNING_LIVY;
		} else if (isDatabricks) {
			jobContext.runningOn = JobContext.RUNNING_DATABRICKS;
		} else if (mode.equals("local")) {
			jobContext.runningOn = JobContext.RUNNING_LOCALLY;
		} else if (mode.equals("cluster")) {
			jobContext.runningOn = JobContext.RUNNING_CLUSTER;
		}

		// Not trimmed here, unlike execute, so " true" leaves debug off.
		if (WorkflowExecuteUI.debug.equalsIgnoreCase("true"))
			jobContext.debug = true;
		else
			jobContext.debug = false;

		jobContext.sqlctx();

		try {

			if (isStructureStreaming) {
				executeStructuredStreamingWorkflow(jobContext, wf);
			} else if (isStreaming == false) {
				executeWorkflow(jobContext, wf);
			} else {
				executeStreamingWorkflow(jobContext, wf);
			}
		} catch (Throwable ex) {
			logger.error(ex.getMessage(), ex);
			workflowContext.outThrowable(new NodePrintFirstNRows(), ex);
			// Unlike execute, this path also reports a fixed "Workflow Failed" message in addition
			// to the throwable.
			workflowContext.outFailure(new NodePrintFirstNRows(), "Workflow Failed");
			if (!isStreaming && !isStructureStreaming && !isDatabricks) {
				spark.stop();
				outputMetrics(jobContext);
			}

			throw new Exception("Failed to execute the workflow: \n " + ex.getMessage());
		}

		// toJSON gives one JSON object per row, and collectAsList brings every row to the driver.
		// The joiner wraps them as an array, so two rows give [{...},{...}] and no rows give [].
		Dataset<Row> data = jobContext.latestDataframe;
		List<String> jsonStrings = data.toJSON().collectAsList();
		StringJoiner joiner = new StringJoiner(",", "[", "]");
		for (String s : jsonStrings) {
			joiner.add(s);
		}
		return joiner.toString();
	}

	/**
	 * Runs a batch workflow on a JobContext and SparkSession supplied by the caller, always
	 * through executeWorkflow whatever the streaming flags say. It marks the run as Livy and
	 * closes the session in the finally block on both success and failure. The job id, post-back
	 * URL and category are not set here, so they keep whatever the caller assigned.
	 */
	public static void executeWorkflowInGlue(String workflowJson, YARNRestWorkflowContext workflowContext, JobContext jobContext, SparkSession spark)
			throws Exception {


		Workflow wf = null;
		try {
			workflowJson = WorkflowSerializer.updateParametersInWorkflowJson(workflowJson, vars);
			WorkflowUI workflowUI = WorkflowUI.fromJSON(workflowJson);
			wf = WorkflowSerializer.toFireWorkflow(workflowUI);

		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			workflowContext.outThrowable(new NodePrintFirstNRows(), ex);
			workflowContext.outFailure(new NodePrintFirstNRows(), ex.getMessage());
			throw new Exception("Failed in workflow deserialization: " + ex.getMessage());
		}

		boolean isStreaming = wf.isStreamingWorkflow();
		boolean isStructureStreaming = wf.isStructuredStreamingWorkflow();
		boolean isH2OWorkflow = wf.isH2OWorkflow();

		if (isStreaming && isStructureStreaming) {
			Exception ex = new Exception("Workflow cannot contain both streaming and structured streaming nodes");
			workflowContext.outThrowable(new NodePrintFirstNRows(), ex);
			workflowContext.outFailure(new NodePrintFirstNRows(), ex.getMessage());
			throw ex;
		}

		int durationInSeconds = wf.getBatchDurationInSeconds();

		// Setting additional params to JobContext
		jobContext.sql_context = WorkflowExecuteUI.sql_context;
		jobContext.runningOn = JobContext.RUNNING_LIVY;
		jobContext.commandLineParameters = WorkflowExecuteUI.vars;
		jobContext.JDBC_DB_URL = WorkflowExecuteUI.hive_url;

		if (WorkflowExecuteUI.debug.equalsIgnoreCase("true"))
			jobContext.debug = true;
		else
			jobContext.debug = false;

		jobContext.sqlctx();
		try {
			executeWorkflow(jobContext, wf);
		} catch (Throwable ex) {
			logger.error(ex.getMessage(), ex);
			workflowContext.outThrowable(new NodePrintFirstNRows(), ex);
			workflowContext.outFailure(new NodePrintFirstNRows(), "Workflow Failed");

			throw new Exception("Failed to execute the workflow: \n " + ex.getMessage());
		} finally {
			// The session is closed even when execution fails, so the caller cannot reuse it after
			// this call.
			spark.close();
		}
	}

	/**
	 * Sends metrics collected by CustomWorkflowListener to the workflow context, except for
	 * locally synchronous runs. A missing listener or missing metrics is only logged. The metrics
	 * are reported against a NodeALS created just for this call, with no tie to any node of the
	 * workflow.
	 */
	private static void outputMetrics(JobContext jobContext) {
		if (jobContext.runningOn != JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			CustomWorkflowListener customWorkflowListener = CustomWorkflowListener.customWorkflowListener();
			if (customWorkflowListener != null) {
				logger.info("Sending output metrics to server");
				OutputMetrics outputMetrics = customWorkflowListener.createOutputMetrics();
				if (outputMetrics == null) {
					logger.info("This job does not have metrics available");
					return;
				}
				logger.info("metrics inside the workflow class: " + outputMetrics.toJSON());
				Node node = new NodeALS(33, "Metrics");
				jobContext.workflowctx().outMetrics(node, outputMetrics);
			} else {
				logger.info("CustomWorkflowListener is null. So not sending metrics.");
			}
		}
	}

	/**
	 * Installs a NodeLogAppender for the length of the run and removes it in finally, so the
	 * appender does not outlive a failed execution.
	 */
	private static void executeWorkflow(JobContext jobContext, Workflow wf) throws Exception {

		NodeLogAppender appender = NodeLogAppender.install(false);
		try {
			wf.execute(jobContext);
		} finally {
			NodeLogAppender.uninstall(appender);
		}
	}

	/**
	 * Only the nodes and edges are copied into a new WorkflowStructuredStreaming; no other
	 * property of the parsed Workflow is transferred.
	 */
	private static void executeStructuredStreamingWorkflow(JobContext jobContext, Workflow wf) throws Exception {

		WorkflowStructuredStreaming workflowStructuredStreaming = new WorkflowStructuredStreaming();

		workflowStructuredStreaming.nodes = wf.nodes;
		workflowStructuredStreaming.edges = wf.edges;

		workflowStructuredStreaming.execute(jobContext);
	}

	/**
	 * Same as the structured variant: a fresh WorkflowStreaming receives only the nodes and edges
	 * before it executes.
	 */
	private static void executeStreamingWorkflow(JobContext jobContext, Workflow wf) throws Exception {

		WorkflowStreaming workflowStreaming = new WorkflowStreaming();

		workflowStreaming.nodes = wf.nodes;
		workflowStreaming.edges = wf.edges;

		workflowStreaming.execute(jobContext);
	}

	/**
	 * Runs a workflow on the caller's SparkSession and returns the latest dataframe it produced.
	 * No Spark context is created and no S3a settings are applied. The session is left open on
	 * success and is stopped on failure unless running on Databricks.
	 */
	@SuppressWarnings("unchecked")
	public static Dataset executeWithReturnDataframe(String workflowJson, YARNRestWorkflowContext workflowContext, boolean isDatabricks, boolean isLivy,
			ConfigurationService configurationService, SparkSession spark, String jwtAccessCode) throws Exception {


		Workflow wf = null;
		String category = "-";
		try {
			workflowJson = WorkflowSerializer.updateParametersInWorkflowJson(workflowJson, vars);
			WorkflowUI workflowUI = WorkflowUI.fromJSON(workflowJson);
			category = workflowUI.getCategory();
			wf = WorkflowSerializer.toFireWorkflow(workflowUI);

		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			workflowContext.outThrowable(new NodePrintFirstNRows(), ex);
			workflowContext.outFailure(new NodePrintFirstNRows(), ex.getMessage());
			throw new Exception("Failed in workflow deserialization: " + ex.getMessage());
		}

		boolean isStreaming = wf.isStreamingWorkflow();
		boolean isStructureStreaming = wf.isStructuredStreamingWorkflow();
		boolean isH2OWorkflow = wf.isH2OWorkflow();

		if (isStreaming && isStructureStreaming) {
			Exception ex = new Exception("Workflow cannot contain both streaming and structured streaming nodes");
			workflowContext.outThrowable(new NodePrintFirstNRows(), ex);
			workflowContext.outFailure(new NodePrintFirstNRows(), ex.getMessage());
			throw ex;
		}

		SparkSession sparkSession = spark;

		JavaStreamingContext streamingContext = null;
		String mode = "cluster";

		if (WorkflowExecuteUI.cluster.equals("false")) {
			mode = "local";
		}

		String[] contextargs = new String[] { mode };

		// Clearing the cache here acts on the caller's session, so tables the caller cached are
		// dropped too.
		if (isStreaming == false) {
			spark = sparkSession;
			spark.catalog().clearCache();
		}

		JobContext jobContext = null;
		if (isStreaming == false) {
			jobContext = new JobContextImpl(spark, workflowContext);
		} else {
			jobContext = new JobStreamingContextImpl(streamingContext, workflowContext);
		}

		jobContext.sql_context = WorkflowExecuteUI.sql_context;
		jobContext.commandLineParameters = WorkflowExecuteUI.vars;

		jobContext.JDBC_DB_URL = WorkflowExecuteUI.hive_url;
		jobContext.jobId = workflowContext.fireWorkflowJobID;
		jobContext.postBackUrl = workflowContext.allaRaServerPostBackURL;
		jobContext.category = category;

		if (isLivy) {
			jobContext.runningOn = JobContext.RUNNING_LIVY;
		} else if (isDatabricks) {
			jobContext.runningOn = JobContext.RUNNING_DATABRICKS;
		} else if (mode.equals("local")) {
			jobContext.runningOn = JobContext.RUNNING_LOCALLY;
		} else if (mode.equals("cluster")) {
			jobContext.runningOn = JobContext.RUNNING_CLUSTER;
		}

		if (WorkflowExecuteUI.debug.equalsIgnoreCase("true"))
			jobContext.debug = true;
		else
			jobContext.debug = false;

		// Sending jwt access token
		if (Objects.nonNull(jwtAccessCode) && !jwtAccessCode.trim().isEmpty()) {
			jobContext.jwtAccessToken = jwtAccessCode;
		}

		jobContext.sqlctx();

		try {

			if (isStructureStreaming) {
				executeStructuredStreamingWorkflow(jobContext, wf);
			} else if (isStreaming == false) {
				executeWorkflow(jobContext, wf);
			} else {
				executeStreamingWorkflow(jobContext, wf);
			}
		} catch (Throwable ex) {
			logger.error(ex.getMessage(), ex);
			workflowContext.outThrowable(new NodePrintFirstNRows(), ex);
			workflowContext.outFailure(new NodePrintFirstNRows(), "Workflow Failed");
			if (!isStreaming && !isStructureStreaming && !isDatabricks) {
				spark.stop();
				outputMetrics(jobContext);
			}

			throw new Exception("Failed to execute the workflow: \n " + ex.getMessage());
		}

		// The caller owns the returned Dataset and the still-open session it belongs to.
		return jobContext.latestDataframe;
	}
	
	/**
	 * Overload that also hands named input dataframes to the workflow and returns the named output
	 * dataframes instead of a single latest one. Its setup and failure handling match the
	 * single-result version.
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String, Dataset<Row>> executeWithReturnDataframe(String workflowJson, YARNRestWorkflowContext workflowContext, boolean isDatabricks, boolean isLivy,
			ConfigurationService configurationService, SparkSession spark, String jwtAccessCode, HashMap<String, Dataset<Row>> inputDataframes) throws Exception {


		Workflow wf = null;
		String category = "-";
		try {
			workflowJson = WorkflowSerializer.updateParametersInWorkflowJson(workflowJson, vars);
			WorkflowUI workflowUI = WorkflowUI.fromJSON(workflowJson);
			category = workflowUI.getCategory();
			wf = WorkflowSerializer.toFireWorkflow(workflowUI);

		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			workflowContext.outThrowable(new NodePrintFirstNRows(), ex);
			workflowContext.outFailure(new NodePrintFirstNRows(), ex.getMessage());
			throw new Exception("Failed in workflow deserialization: " + ex.getMessage());
		}

		boolean isStreaming = wf.isStreamingWorkflow();
		boolean isStructureStreaming = wf.isStructuredStreamingWorkflow();
		boolean isH2OWorkflow = wf.isH2OWorkflow();

		if (isStreaming && isStructureStreaming) {
			Exception ex = new Exception("Workflow cannot contain both streaming and structured streaming nodes");
			workflowContext.outThrowable(new NodePrintFirstNRows(), ex);
			workflowContext.outFailure(new NodePrintFirstNRows(), ex.getMessage());
			throw ex;
		}

		SparkSession sparkSession = spark;

		JavaStreamingContext streamingContext = null;
		String mode = "cluster";

		if (WorkflowExecuteUI.cluster.equals("false")) {
			mode = "local";
		}

		String[] contextargs = new String[] { mode };

		if (isStreaming == false) {
			spark = sparkSession;
			spark.catalog().clearCache();
		}

		JobContext jobContext = null;
		if (isStreaming == false) {
			jobContext = new JobContextImpl(spark, workflowContext);
		} else {
			jobContext = new JobStreamingContextImpl(streamingContext, workflowContext);
		}
		
		// inputDataframes must not be null, because isEmpty is called on it directly. An empty map
		// leaves enablePassDataFrames at its default, so nodes see no passed-in data.
		if (!inputDataframes.isEmpty()) {
			jobContext.enablePassDataFrames = true;
			jobContext.passInputDataFrames = inputDataframes;
		}

		jobContext.sql_context = WorkflowExecuteUI.sql_context;
		jobContext.commandLineParameters = WorkflowExecuteUI.vars;

		jobContext.JDBC_DB_URL = WorkflowExecuteUI.hive_url;
		jobContext.jobId = workflowContext.fireWorkflowJobID;
		jobContext.postBackUrl = workflowContext.allaRaServerPostBackURL;
		jobContext.category = category;

		if (isLivy) {
			jobContext.runningOn = JobContext.RUNNING_LIVY;
		} else if (isDatabricks) {
			jobContext.runningOn = JobContext.RUNNING_DATABRICKS;
		} else if (mode.equals("local")) {
			jobContext.runningOn = JobContext.RUNNING_LOCALLY;
		} else if (mode.equals("cluster")) {
			jobContext.runningOn = JobContext.RUNNING_CLUSTER;
		}

		if (WorkflowExecuteUI.debug.equalsIgnoreCase("true"))
			jobContext.debug = true;
		else
			jobContext.debug = false;

		// Sending jwt access token
		if (Objects.nonNull(jwtAccessCode) && !jwtAccessCode.trim().isEmpty()) {
			jobContext.jwtAccessToken = jwtAccessCode;
		}

		jobContext.sqlctx();

		try {

			if (isStructureStreaming) {
				executeStructuredStreamingWorkflow(jobContext, wf);
			} else if (isStreaming == false) {
				executeWorkflow(jobContext, wf);
			} else {
				executeStreamingWorkflow(jobContext, wf);
			}
		} catch (Throwable ex) {
			logger.error(ex.getMessage(), ex);
			workflowContext.outThrowable(new NodePrintFirstNRows(), ex);
			workflowContext.outFailure(new NodePrintFirstNRows(), "Workflow Failed");
			if (!isStreaming && !isStructureStreaming && !isDatabricks) {
				spark.stop();
				outputMetrics(jobContext);
			}

			throw new Exception("Failed to execute the workflow: \n " + ex.getMessage());
		}

		// Returns whatever map the workflow's nodes placed in passOutputDataFrames, keyed as those
		// nodes chose.
		return jobContext.passOutputDataFrames;
	}
}
