package fire.workflowenginestreaming;

import fire.context.JobContext;
import fire.nodes.streaming.KafkaTopicChecker;
import fire.workflowengine.Workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.spark.sql.streaming.StreamingQuery;
import org.apache.spark.sql.streaming.StreamingQueryListener;
import org.apache.spark.sql.streaming.StreamingQueryManager;
import org.apache.spark.sql.streaming.StreamingQueryProgress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a structured streaming workflow. Sink nodes start their queries without waiting, so
 * execute blocks until every query the run started has ended, or until the web server replies
 * "stop" to one of the reports, which stops them.
 */
public class WorkflowStructuredStreaming extends Workflow {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(WorkflowStructuredStreaming.class);

    /** How long to wait for Kafka topics that nodes ask to wait for (15 minutes). */
    private static final int KAFKA_TOPIC_WAIT_SECONDS = 900;

    /** How often the queries are checked for progress, failure and a stop request. */
    private static final long POLL_MILLIS = 1000;

    /**
     * Waits for the Kafka topics, runs the graph, then waits for the streaming queries it started
     * unless running in the editor. Each new progress of a query is reported to the workflow
     * context (and so posted to the web server, whose reply may be "stop"), and so is the end of
     * each query. A query that fails makes this method throw its exception; the other queries of
     * the run are stopped then, as on a stop request.
     */
    @Override
    public void execute(JobContext jobContext) throws Exception {
        KafkaTopicChecker.waitForTopicCreation(this, KAFKA_TOPIC_WAIT_SECONDS);

        StreamingQueryManager streams = jobContext.session().streams();
        Set<UUID> runningBefore = new HashSet<UUID>();
        for (StreamingQuery q : streams.active()) {
            runningBefore.add(q.id());
        }

        final Set<UUID> started = ConcurrentHashMap.newKeySet();
        final Map<UUID, StreamingQueryListener.QueryTerminatedEvent> terminated =
                new ConcurrentHashMap<UUID, StreamingQueryListener.QueryTerminatedEvent>();
        StreamingQueryListener listener = new StreamingQueryListener() {
            @Override
            public void onQueryStarted(StreamingQueryListener.QueryStartedEvent event) {
                started.add(event.id());
            }

            @Override
            public void onQueryProgress(StreamingQueryListener.QueryProgressEvent event) {
            }

            @Override
            public void onQueryTerminated(StreamingQueryListener.QueryTerminatedEvent event) {
                terminated.put(event.id(), event);
            }
        };
        streams.addListener(listener);
        try {
            super.execute(jobContext);
        } catch (Exception ex) {
            streams.removeListener(listener);
            throw ex;
        }

        if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
            streams.removeListener(listener);
            return;
        }
        List<StreamingQuery> queries = new ArrayList<StreamingQuery>();
        for (StreamingQuery q : streams.active()) {
            if (!runningBefore.contains(q.id())) {
                queries.add(q);
            }
        }
        Set<UUID> early = new HashSet<UUID>(started);
        for (StreamingQuery q : queries) {
            early.remove(q.id());
        }
        logger.info("Waiting for " + queries.size() + " streaming queries");

        Map<UUID, String> reported = new HashMap<UUID, String>();
        try {
            while (true) {
                reportProgress(jobContext, queries, reported);
                boolean earlyEnded = terminated.keySet().containsAll(early);
                for (StreamingQuery q : queries) {
                    if (q.exception().isDefined()) {
                        jobContext.workflowctx().out(null, "Streaming query " + queryName(q) + " failed: " + q.exception().get().getMessage());
                        throw q.exception().get();
                    }
                }
                for (UUID id : early) {
                    StreamingQueryListener.QueryTerminatedEvent t = terminated.get(id);
                    if (t != null && t.exception().isDefined()) {
                        jobContext.workflowctx().out(null, "Streaming query " + id + " failed: " + t.exception().get());
                        throw new Exception(t.exception().get());
                    }
                }
                StreamingQuery running = null;
                for (StreamingQuery q : queries) {
                    if (q.isActive()) {
                        running = q;
                        break;
                    }
                }
                if (running == null && earlyEnded) {
                    break;
                }
                if ("stop".equals(jobContext.workflowctx().messageFromUI)) {
                    logger.info("Received message to stop the workflow. Stopping its streaming queries");
                    for (StreamingQuery q : queries) {
                        q.stop();
                    }
                    break;
                }
                try {
                    if (running != null) {
                        running.awaitTermination(POLL_MILLIS);
                    } else {
                        Thread.sleep(POLL_MILLIS);
                    }
                } catch (Exception ex) {
                    // reported and thrown by the check above
                }
            }
        } finally {
            for (StreamingQuery q : queries) {
                if (q.isActive()) {
                    q.stop();
                }
            }
            streams.removeListener(listener);
        }
        for (UUID id : early) {
            jobContext.workflowctx().out(null, "Streaming query " + id + " ended");
        }
        for (StreamingQuery q : queries) {
            jobContext.workflowctx().out(null, "Streaming query " + queryName(q) + " ended");
        }
    }

    /** Reports every progress of the queries newer than the last one reported. */
    private static void reportProgress(JobContext jobContext, List<StreamingQuery> queries, Map<UUID, String> reported) {
        for (StreamingQuery q : queries) {
            for (StreamingQueryProgress p : q.recentProgress()) {
                String last = reported.get(q.id());
                if (last != null && p.timestamp().compareTo(last) <= 0) {
                    continue;
                }
                reported.put(q.id(), p.timestamp());
                jobContext.workflowctx().out(null, "Streaming query " + queryName(q) + ": batch " + p.batchId()
                        + ", " + p.numInputRows() + " input rows");
            }
        }
    }

    private static String queryName(StreamingQuery q) {
        return q.name() != null ? q.name() : q.id().toString();
    }
}
