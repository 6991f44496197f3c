package fire.nodes.ml;

import fire.context.JobContext;
import fire.schemautil.DataFrameConvertColumnToArray;

import java.io.Serializable;

import org.apache.spark.ml.feature.NGram;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeNGramTransformer extends NodeTransformer implements Serializable {

	private static final long serialVersionUID = 1L;
	public String inputCol = "text";
	public String inputColStringArrCol = "textarr";
	public String outputCol = "result";
	/**
	 * The n of each n-gram; with 3, the tokens [a, b, c, d] yield "a b c" and "b c d".
	 */
	public Integer numberOfGrams = 3;

	public NodeNGramTransformer(int id, String name) {
		super(id, name);
	}
	public NodeNGramTransformer() {}
	
	@Override
	public void execute(JobContext jobContext) throws Exception {
		
        // NGram reads the string-array column, not inputCol; only the local branch below builds
        // that column, so a pipeline receiving this stage must already have inputColStringArrCol
        // in its data.
        NGram ngramTransformer = new NGram().setInputCol(inputColStringArrCol)
        .setOutputCol(outputCol)
        .setN(numberOfGrams);
				
		//pass pipeline stage to next
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, ngramTransformer);
		// Both pass calls always run, so each next node is offered the stage and the param map.
		boolean passedParamMap = passParamMapToNextNodes(jobContext, ngramTransformer);
		
		//if the transformer has not been passed on, apply it to the data frame here
		if (!passedToPipeline && !passedParamMap) {
			//convert input text column to array of string, as this is the pre-requisite for using ngram
			Dataset<Row> results= DataFrameConvertColumnToArray.call(jobContext.session(), dataFrame, inputCol, inputColStringArrCol);
			
		    Dataset<Row> ngramDataFrame = ngramTransformer.transform(results);
			passDataFrameToNextNodesAndExecute(jobContext, ngramDataFrame);
		}
		else
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);				
	}
}
