package fire.nodes.graph;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.output.GraphType;
import fire.output.OutputWordCloud;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.sql.Row;

import scala.Tuple2;

/**
 * Counts words, or sentences, across every column of the input and emits the counts as a word
 * cloud chart.
 */
public class NodeWorldCloudChart extends NodeGraph implements Serializable {

    private static final long serialVersionUID = 1L;

    public String title = "";
    public String[] x = {"Hello", "world"};
    public Integer[] y = {90, 80};

    public String chartColors = "";

    public String description = "";
    public String descriptionColor = "";

    public Integer topWordCount = 10;
    public boolean isWordCloud = true;


    public NodeWorldCloudChart() {
    }

    @Override
    public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
        String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
        String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
        String temp = "";
        temp = outputDF + " = " + inputDF + "\n";
        CodeGenerationUtil.addCode(sb, temp, numTabs);
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        // gather the text of every column into a single RDD of lines
        JavaRDD<String> javaRDD = dataFrame.toJavaRDD().map((Function<Row, String> & Serializable) row -> row.get(0).toString());

        // The column count comes from the first row of the fully collected frame, so an empty
        // input throws here. Every cell goes through toString, so a null cell also throws.
        for (int i = 1; i < dataFrame.javaRDD().collect().get(0).size(); i++) {
            // Copied so the lambda captures a fixed column index, not the changing loop variable.
            int finalI = i;
            javaRDD = javaRDD.union(dataFrame.toJavaRDD().map((Function<Row, String> & Serializable) row -> row.get(finalI).toString()));
        }

        // words for a word cloud, sentences otherwise
        String separator = "\\s+";
        if (!isWordCloud) {
            separator = "\\.\\s*";
        }
        // Split each line into lower-cased tokens stripped of non-letters, skipping empty tokens,
        // then use reduceByKey to count each token.
        String finalSeparator = separator;
        // Empty tokens are dropped before stripping, so a token with no letters is counted under
        // the empty word. For example, "Hi, hi 42" gives hi=2 and ""=1. In sentence mode the inner
        // spaces are stripped too: "It ran. Stop." gives "itran" and "stop".
        JavaPairRDD<String, Integer> wordCountRDD = javaRDD
                .flatMapToPair((PairFlatMapFunction<String, String, Integer> & Serializable) line ->
                        Arrays.asList(line
                                        .split(finalSeparator))
                                .stream()
                                .filter(word -> !word.isEmpty())
                                .map(word -> word
                                        .replaceAll("[^a-zA-Z]", "")
                                        .toLowerCase())
                                .map(word -> new Tuple2<>(word, 1))
                                .iterator())
                .reduceByKey(Integer::sum);

        List<Tuple2<String, Integer>> wordCounts = new ArrayList<>();
        // take returns the first topWordCount pairs in RDD order, not the most frequent ones. A
        // null or non-positive topWordCount collects every distinct token.
        if(Objects.nonNull(topWordCount) && topWordCount > 0){
            wordCounts = wordCountRDD.take(topWordCount);
        }else{
            wordCounts = wordCountRDD.collect();
        }
        // The counts overwrite the x and y fields, so the last run's words remain on the node.
        x = new String[wordCounts.size()];
        y = new Integer[wordCounts.size()];
        int i = 0;
        for (Tuple2<String, Integer> wordCount : wordCounts) {
            System.out.println(wordCount._1() + ": " + wordCount._2());
            x[i] = wordCount._1();
            y[i] = wordCount._2();
            i++;
        }

        OutputWordCloud outputWordCloud = new OutputWordCloud(id, "Output Word cloud Chart");
        outputWordCloud.title = title;
        outputWordCloud.id = id;

        GraphType[] graphTypes = new GraphType[]{GraphType.WORDCLOUDCHART};
        outputWordCloud.graphTypes = graphTypes;
        outputWordCloud.x = x;
        outputWordCloud.y = y;

        outputWordCloud.description = description;
        outputWordCloud.chartColors = chartColors;
        outputWordCloud.descriptionColor = descriptionColor;
        outputWordCloud.isWordCloud = isWordCloud;


        jobContext.workflowctx().OutputWordCloud(this, outputWordCloud);

        passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }
}
