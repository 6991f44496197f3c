package fire.nodes.streaming;

import fire.context.JobContext;
import fire.context.JobStreamingContextImpl;
import fire.workflowengine.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.streaming.api.java.JavaDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;

/**
 * A DStream source node made for the tests (the tree has none): its lines arrive linesPerBatch at a time, one
 * batch per batch interval, and each batch (empty once the lines are used up) runs the nodes after it on a DataFrame of one column "line".
 */
public class NodeLinesDStream extends Node {

    private static final long serialVersionUID = 1L;

    public String[] lines = new String[0];
    public int linesPerBatch = 1;

    @Override
    public void execute(JobContext jobContext) throws Exception {
        JavaStreamingContext ssc = ((JobStreamingContextImpl) jobContext).ssc();
        Queue<JavaRDD<String>> batches = new LinkedList<>();
        for (int i = 0; i < lines.length; i += linesPerBatch) {
            batches.add(ssc.sparkContext().parallelize(new ArrayList<>(Arrays.asList(lines).subList(i, Math.min(i + linesPerBatch, lines.length))), 1));
        }
        JavaDStream<String> stream = ssc.queueStream(batches, true);
        stream.foreachRDD(rdd -> {
            Dataset<Row> df = jobContext.session().createDataset(rdd.rdd(), Encoders.STRING()).toDF("line");
            clearExecutedOfNextNodes(jobContext);
            passDataFrameToNextNodesAndExecute(jobContext, df);
        });
    }
}
