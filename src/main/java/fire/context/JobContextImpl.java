/*
 * Ties a JobContext to one given SparkSession: session() returns that session and sc() wraps its
 * SparkContext, so both handles point at the same Spark application.
 */
package fire.context;

import fire.workflowengine.WorkflowContext;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;

/**
 * JobContext for batch workflows, built on a SparkSession.
 */
public class JobContextImpl extends JobContext {
	private static final long serialVersionUID = 1L;

	/**
	 * Being transient, the session is not serialized with the context and is null in a
	 * deserialized copy.
	 */
	private final transient SparkSession spark;

	public JobContextImpl(SparkSession spark, WorkflowContext workflowContext) {
		super(workflowContext);
		this.spark = spark;
	}

	@Override
	public SparkSession session() {
		return spark;
	}

	@Override
	public JavaSparkContext sc() {
		return JavaSparkContext.fromSparkContext(spark.sparkContext());
	}
}
