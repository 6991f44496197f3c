package fire.context;

import fire.workflowengine.WorkflowContext;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.streaming.api.java.JavaStreamingContext;

/**
 * JobContext for DStream workflows. The SparkSession is built on first use from the streaming
 * context's configuration, so it shares the running SparkContext.
 */
public class JobStreamingContextImpl extends JobContext {
	private static final long serialVersionUID = 1L;

	private final transient JavaStreamingContext ssc;
	private transient SparkSession spark;

	public JobStreamingContextImpl(JavaStreamingContext ssc, WorkflowContext workflowContext) {
		super(workflowContext);
		this.ssc = ssc;
	}

	@Override
	public synchronized SparkSession session() {
		if (spark == null)
			spark = SparkSession.builder().config(ssc.sparkContext().getConf()).getOrCreate();
		return spark;
	}

	/** The streaming context, on which DStream nodes define their streams. */
	public JavaStreamingContext ssc() {
		return ssc;
	}

	@Override
	public JavaSparkContext sc() {
		return ssc.sparkContext();
	}
}
