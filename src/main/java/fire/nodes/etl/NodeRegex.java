package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.RegexTokenizer;
import org.apache.spark.ml.feature.Tokenizer;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * NodeRegex splits sentences into words.
 * Its input Column is a string, Output column is a array of words. It uses tokenizer components from Spark.
 * input can be set through inputCol property of node, Output can be set through outputCol property.
 * When gaps is true a RegexTokenizer with the given pattern is used, otherwise a plain Tokenizer.
 */
public class NodeRegex extends Node implements Serializable {
 
    private static final long serialVersionUID = 1L;
    public String inputCol;
    public String[] outputCol = new String[] {};
    public String pattern;
    public boolean gaps = false;
    public NodeRegex()
    {

    }

    public NodeRegex(int nodeId, String name, String inputCol, String pattern, boolean gaps)
    {
        super(nodeId, name);
        this.inputCol = inputCol;
        this.pattern = pattern;
        this.gaps = gaps;
    }
    @Override
    public void execute(JobContext jobContext) throws Exception
    {
        RegexTokenizer regexTokenizer = null;
        Tokenizer tokenizer = null;
        Dataset<Row> out = null;
        if(gaps == true){
            regexTokenizer = new RegexTokenizer().setInputCol(inputCol).setOutputCol(outputCol[0]).setPattern(pattern);
            out = regexTokenizer.transform(dataFrame);
        }else {
            tokenizer = new Tokenizer().setInputCol(inputCol).setOutputCol(outputCol[0]);
            out = tokenizer.transform(dataFrame);
        }
        //call next node and start its processing.
        passDataFrameToNextNodesAndExecute(jobContext, out);
    }

    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema)
    {
        inputSchema.addColumn(outputCol[0], FireSchema.Type.STRING, FireSchema.MLType.TEXT);
        return inputSchema;
    }


}
