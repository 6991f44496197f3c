package fire.workflowenginestreaming;

import fire.context.JobContext;
import fire.nodes.streaming.KafkaTopicChecker;
import fire.workflowengine.Workflow;

import org.apache.spark.sql.streaming.StreamingQueryManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a structured streaming workflow. Sink nodes start their queries without waiting, so
 * execute blocks until every active query has ended.
 */
public class WorkflowStructuredStreaming extends Workflow {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(WorkflowStructuredStreaming.class);

    /** How long to wait for Kafka topics that nodes ask to wait for (15 minutes). */
    private static final int KAFKA_TOPIC_WAIT_SECONDS = 900;

    /**
     * Waits for the Kafka topics, runs the graph, then waits for the streaming queries unless
     * running in the editor. A query that fails makes this method throw its exception.
     */
    @Override
    public void execute(JobContext jobContext) throws Exception {
        KafkaTopicChecker.waitForTopicCreation(this, KAFKA_TOPIC_WAIT_SECONDS);

        super.execute(jobContext);

        if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
            return;
        }
        StreamingQueryManager streams = jobContext.session().streams();
        while (streams.active().length > 0) {
            logger.info("Waiting for " + streams.active().length + " active streaming queries");
            streams.awaitAnyTermination();
            streams.resetTerminated();
        }
    }
}
