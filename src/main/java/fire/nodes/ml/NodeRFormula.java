/*
 * Builds a Spark RFormula stage from the node's formula, features column and label column fields,
 * then either hands it downstream or fits and applies it here. execute sends the unchanged input
 * frame onward when a downstream node accepted the stage or its parameter map, and the transformed
 * frame otherwise. getOutputSchema adds the features column and, in some cases, the label column
 * to the input schema it receives, and returns that same object.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.RFormula;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeRFormula extends NodeEstimator implements Serializable
{
	private static final long serialVersionUID=1L;
	public String featuresCol;
	public String labelCol;
	public String formula;
	
	public NodeRFormula()
	{
	
	}
	public NodeRFormula(int id, String name)
	{
		super(id,name);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception
	{
		RFormula rFormula=new RFormula();
		rFormula.setFormula(formula);
		rFormula.setFeaturesCol(featuresCol);
		rFormula.setLabelCol(labelCol);
		boolean passedToPipeline=passPipelineStageToNextNodes(jobContext,rFormula);
		boolean passedParamMap=passParamMapToNextNodes(jobContext,rFormula);
		// Both hand-off calls run before this check rather than short-circuiting inside it. If
		// either one succeeds, the stage is not fitted here and the input frame passes on
		// unchanged.
		if (passedToPipeline || passedParamMap)
		{		
			passDataFrameToNextNodesAndExecute(jobContext,dataFrame);	
		}
		else
		{
			Dataset<Row> outDf=rFormula.fit(dataFrame).transform(dataFrame);
			passDataFrameToNextNodesAndExecute(jobContext,outDf);
		}
	}
	  
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema)
	{
		inputSchema.addColumn(featuresCol,FireSchema.Type.VECTORUDT,FireSchema.MLType.TEXT);
		// RFormula adds the label as a DOUBLE column when the label it names is in the input and labelCol is not.
		String label=formula==null || !formula.contains("~") ? "" : formula.substring(0,formula.indexOf('~')).trim();
		if (!label.isEmpty() && inputSchema.getColIdx(label)>=0 && inputSchema.getColIdx(labelCol)<0)
		{
			inputSchema.addColumn(labelCol,FireSchema.Type.DOUBLE,FireSchema.MLType.NUMERIC);
		}
		return inputSchema;
	}
}
