package fire.spark;

import fire.httpserver.ConfigurationService;
import fire.util.CreateSparkContextAndIMainScala211;

import org.apache.spark.SparkConf;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Utility class to create SparkSession for both streaming and non-streaming.
 * 
 *
 */
public class CreateSparkContext {

	private static final Logger logger = LoggerFactory.getLogger(CreateSparkContext.class);

	/**
	 * 
	 * Create SparkSession. Look at the args and decides whether it is local mode or cluster mode.
	 * if args is empty then assumes it is local mode of running else assumes it is in cluster mode.
	 * 
	 * 
	 */
	public static SparkSession createSession(String[] args) {
		return  createSession(args, "Fire", "SQLContext", null);
	}
	
	/**
	 * 
	 * Create SparkSession. Look at the args and decides whether it is local mode or cluster mode.
	 * if args is empty then assumes it is local mode of running else assumes it is in cluster mode.
	 * 
	 * 
	 */
	public static SparkSession createSession(String[] args, String appName, String sql_context, ConfigurationService configurationService){
		
		if (args.length == 0) {
			String[] args1 = { "local" };
			args = args1;
		}
		
		return CreateSparkContextAndIMainScala211.create(args, appName, sql_context, configurationService);
	}
	
	/**
	 * 
	 * Create SparkSession for databricks. To create such session we need to pass cluster param.
	 * 
	 * 
	 */
	public static SparkSession createDatabricks() {
		logger.info("Creating Databricks SparkSession");
		String[] args = { "cluster" };
		return createSession(args);
	}
	
	
	/**
	 * 
	 * Used to create JavaStreamingContext, used for streaming applications.
	 * 
	 * 
	 */
	public static JavaStreamingContext createStreaming(String[] args, int durationInSeconds,
			String appName) {

		if (durationInSeconds <= 0)
			durationInSeconds = 30;

		boolean cluster = true;
		if (args.length > 0 && args[0].equals("local"))
			cluster = false;

		logger.info("cluster : " + cluster);

		System.setProperty("spark.akka.timeout", "900");
		System.setProperty("spark.worker.timeout", "900");
		System.setProperty("spark.storage.blockManagerSlaveTimeoutMs", "3200000");

		SparkConf sparkConf = new SparkConf().setAppName(appName);
		if (!cluster) {
			sparkConf.setMaster("local[2]");
			sparkConf.set("spark.broadcast.compress", "false");
			sparkConf.set("spark.shuffle.compress", "false");
		}
		
		sparkConf.set("spark.sql.legacy.timeParserPolicy","LEGACY");

		JavaStreamingContext ssc = new JavaStreamingContext(sparkConf, Durations.seconds(durationInSeconds));

		return ssc;
	}
}
