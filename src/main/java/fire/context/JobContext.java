package fire.context;

import fire.nodes.quality.DataQualitySummary;
import fire.util.CreateSparkContextAndIMainScala211;
import fire.workflowengine.Workflow;
import fire.workflowengine.WorkflowContext;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;

import scala.tools.nsc.interpreter.IMain;

/**
 * Everything a node needs while a workflow runs: the Spark handles, the sink for results
 * (workflowctx) and the run-wide settings and maps shared by the nodes.
 */
public abstract class JobContext implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int RUNNING_LOCALLY = 1;
	public static final int RUNNING_CLUSTER = 2;
	public static final int RUNNING_LOCALLY_SYNCHRONOUS = 3;
	public static final int RUNNING_DATABRICKS = 4;
	public static final int RUNNING_LIVY = 5;

	/** $name or ${name}; group 1 or 2 is the parameter name. */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)\\}|\\$(\\w+)");

	private final WorkflowContext workflowContext;

	public int runningOn = RUNNING_LOCALLY;
	public Workflow workflow;
	public boolean debug = false;

	/** -1 runs the whole workflow; otherwise the run stops after this node. */
	public int executeTillNodeId = -1;
	public int numRowsForLocallySynchronous = 100;
	public boolean stopExecution = false;
	public boolean gettingOutputSchemaOfNode = false;
	public transient Dataset<Row> latestDataframe;

	/** Values set by nodes at run time (loop keys, counts, ...). */
	public HashMap<String, String> nodeGeneratedParameters = new HashMap<>();
	/** Application variables (key=value) given to the server. */
	public HashMap<String, String> allParameters = new HashMap<>();
	public HashMap<String, String> incrementalInfo = new HashMap<>();
	public HashMap<String, String> schemaChange = new HashMap<>();
	public transient HashMap<String, DataQualitySummary> dataQualitySummary = new HashMap<>();

	public boolean enablePassDataFrames = false;
	public transient HashMap<String, Dataset<Row>> passInputDataFrames = new HashMap<>();
	public transient HashMap<String, Dataset<Row>> passOutputDataFrames = new HashMap<>();

	public Properties commandLineParameters;
	public DatabricksContextNew databricksContext;

	public String sql_context = "SQLContext";
	public String JDBC_DB_URL = "";
	public String JDBC_DRIVER = "";
	public String jobId = "";
	public String postBackUrl = "";
	public String category = "-";
	public String userName = "";
	public String homeDir = "";
	public boolean kerberos_enabled = false;
	public String kerberos_hiveServer2Principal = "";
	public String jwtAccessToken;

	private String dataQualityUuid;

	protected JobContext(WorkflowContext workflowContext) {
		this.workflowContext = workflowContext;
	}

	public WorkflowContext workflowctx() {
		return workflowContext;
	}

	public abstract SparkSession session();

	public abstract JavaSparkContext sc();

	public SQLContext sqlctx() {
		return session().sqlContext();
	}

	/** The Scala interpreter created with the Spark session; null if none was created. */
	public IMain imain() {
		return CreateSparkContextAndIMainScala211.iMain();
	}

	/** The buffer that receives the interpreter's output. */
	public ByteArrayOutputStream sparkimainoutputstream() {
		return CreateSparkContextAndIMainScala211.iMainoutputStream();
	}

	/**
	 * Replaces $name and ${name} in value with the node generated parameter of that name; unknown
	 * names stay as written. A null or blank result falls back to the generated parameter named
	 * fieldName, if there is one.
	 */
	public String getNodeGeneratedParameterValue(int nodeId, String fieldName, String value) {
		String result = value;
		if (result != null) {
			Matcher m = PLACEHOLDER.matcher(result);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				String name = m.group(1) != null ? m.group(1) : m.group(2);
				String replacement = nodeGeneratedParameters.get(name);
				m.appendReplacement(sb, Matcher.quoteReplacement(replacement != null ? replacement : m.group()));
			}
			m.appendTail(sb);
			result = sb.toString();
		}
		if ((result == null || result.trim().isEmpty()) && fieldName != null
				&& nodeGeneratedParameters.get(fieldName) != null) {
			result = nodeGeneratedParameters.get(fieldName);
		}
		return result;
	}

	/**
	 * Replaces every ${key} in s, first from the node generated parameters, then from the
	 * application variables. Unknown placeholders stay as written.
	 */
	public String replaceParameters(String s) {
		if (s == null)
			return null;
		s = replace(s, nodeGeneratedParameters);
		s = replace(s, allParameters);
		return s;
	}

	private static String replace(String s, Map<String, String> parameters) {
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			if (entry.getKey() != null && entry.getValue() != null)
				s = s.replace("${" + entry.getKey() + "}", entry.getValue());
		}
		return s;
	}

	/** One data quality uuid per job, created on first use. */
	public synchronized String getOrCreateDataQualityUuid() {
		if (dataQualityUuid == null)
			dataQualityUuid = UUID.randomUUID().toString();
		return dataQualityUuid;
	}
}
