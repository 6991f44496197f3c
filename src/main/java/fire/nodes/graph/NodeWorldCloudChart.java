package fire.nodes.graph;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.output.GraphType;
import fire.output.OutputWordCloud;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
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
        JavaRDD<String> javaRDD = dataFrame.toJavaRDD().map((Function<Row, String> & Serializable) row -> Objects.toString(row.get(0), ""));

        // The column count comes from the first row of the fully collected frame, so an empty
        // input throws here. A null cell is read as empty text.
        for (int i = 1; i < dataFrame.javaRDD().collect().get(0).size(); i++) {
            // Copied so the lambda captures a fixed column index, not the changing loop variable.
            int finalI = i;
            javaRDD = javaRDD.union(dataFrame.toJavaRDD().map((Function<Row, String> & Serializable) row -> Objects.toString(row.get(finalI), "")));
        }

        // words for a word cloud, sentences otherwise
        String separator = "\\s+";
        String strip = "[^a-zA-Z]";
        if (!isWordCloud) {
            separator = "\\.\\s*";
            strip = "[^a-zA-Z\\s]";
        }
        // Split each line into lower-cased tokens stripped of non-letters, skipping empty tokens,
        // then use reduceByKey to count each token.
        String finalSeparator = separator;
        String finalStrip = strip;
        // Empty tokens are dropped after stripping, so a token with no letters is skipped. For
        // example, "Hi, hi 42" gives hi=2. In sentence mode the inner spaces are kept:
        // "It ran. Stop." gives "it ran" and "stop".
        JavaPairRDD<String, Integer> wordCountRDD = javaRDD
                .flatMapToPair((PairFlatMapFunction<String, String, Integer> & Serializable) line ->
                        Arrays.asList(line
                                        .split(finalSeparator))
                                .stream()
                                .map(word -> word
                                        .replaceAll(finalStrip, "")
                                        .trim()
                                        .toLowerCase())
                                .filter(word -> !word.isEmpty())
                                .map(word -> new Tuple2<>(word, 1))
                                .iterator())
                .reduceByKey(Integer::sum);

        List<Tuple2<String, Integer>> wordCounts = new ArrayList<>();
        // takeOrdered returns the topWordCount most frequent pairs. A
        // null or non-positive topWordCount collects every distinct token.
        if(Objects.nonNull(topWordCount) && topWordCount > 0){
            wordCounts = wordCountRDD.takeOrdered(topWordCount,
                    (Comparator<Tuple2<String, Integer>> & Serializable) (a, b) -> b._2().compareTo(a._2()));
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
