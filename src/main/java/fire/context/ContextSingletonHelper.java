package fire.context;

import fire.httpserver.ConfigurationService;
import fire.spark.CreateSparkContext;
import fire.workflowengine.WorkflowContext;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.fs.Path;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the JobContexts of the long-running server. All of them share one SparkSession, which
 * is created on first use and again only after it has been stopped.
 */
public class ContextSingletonHelper {
	private static final Logger logger = LoggerFactory.getLogger(ContextSingletonHelper.class);

	private static SparkSession spark;
	/** Hadoop configuration directories already added to the shared session. */
	private static final Set<String> loadedHadoopConfDirs = new HashSet<>();

	/**
	 * Returns a new JobContextImpl on the shared session, with runningOn = RUNNING and the given
	 * homeDir and sql_context. workflowContext may be null.
	 */
	public static synchronized JobContext createJobContext(boolean runOnCluster, String homeDir, String hadoopConfDir,
			int RUNNING, String sql_context, WorkflowContext workflowContext, String appName,
			ConfigurationService configurationService) {

		if (spark == null || spark.sparkContext().isStopped()) {
			String[] args = { runOnCluster ? "cluster" : "local" };
			logger.info("Creating the SparkSession: " + args[0] + " " + sql_context);
			spark = CreateSparkContext.createSession(args, appName, sql_context, configurationService);
			loadedHadoopConfDirs.clear();
		}

		addHadoopConfDir(spark, hadoopConfDir);

		JobContext jobContext = new JobContextImpl(spark, workflowContext);
		jobContext.runningOn = RUNNING;
		jobContext.homeDir = homeDir;
		jobContext.sql_context = sql_context;
		return jobContext;
	}

	/**
	 * Adds the *-site.xml files of hadoopConfDir to the session's Hadoop configuration, once per
	 * directory. A blank or missing directory is skipped.
	 */
	private static void addHadoopConfDir(SparkSession spark, String hadoopConfDir) {
		if (hadoopConfDir == null || hadoopConfDir.trim().isEmpty() || loadedHadoopConfDirs.contains(hadoopConfDir))
			return;
		File[] files = new File(hadoopConfDir.trim()).listFiles((dir, name) -> name.endsWith("-site.xml"));
		if (files == null) {
			logger.info("Hadoop configuration directory not found: " + hadoopConfDir);
			return;
		}
		for (File file : files) {
			logger.info("Adding Hadoop configuration: " + file.getAbsolutePath());
			spark.sparkContext().hadoopConfiguration().addResource(new Path(file.toURI()));
		}
		loadedHadoopConfDirs.add(hadoopConfDir);
	}
}
