/*
 * Collects pipeline stages and param maps added by other nodes and builds a Spark Pipeline from
 * them at execute time. If any next node is a NodeEvaluator, the pipeline and the param grid are
 * handed to it. Otherwise the pipeline is fitted on the incoming frame, recorded in the workflow
 * context with an output model entry, and passed to next nodes. Both collections are transient, so
 * they are not serialized with the node.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.mlmodels.FireMLModel;
import fire.output.OutputModel;
import fire.output.OutputModelSummary;
import fire.workflowengine.Node;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.spark.ml.Estimator;
import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.param.ParamMap;

public class NodePipeline extends NodeEstimator {

	private static final long serialVersionUID = 1L;

	/**
	 * Stage order in the pipeline follows the order of addPipelineStage calls.
	 */
	public transient ArrayList<PipelineStage> stages = new ArrayList<PipelineStage>();
	public transient ArrayList<ParamMap> paramMaps = new ArrayList<ParamMap>();

	public NodePipeline()
	{
		
	}
	public NodePipeline(int id, String name) {
		super(id, name);
	}

	public void addPipelineStage(PipelineStage fs) {
		stages.add(fs);
	}

	public void addParamMaps(ParamMap[] arr) {
		// A null or empty array adds nothing.
		if(arr==null || arr.length==0)
			return;
		for(int i = 0; i < arr.length; i++)
			paramMaps.add(arr[i]);
	}

	@Override
	public boolean passParamMapToNextNodes(JobContext jobContext, ParamMap[] paramsArr) {

		// Only the first NodeEvaluator among the next nodes receives the grid, and its result is
		// returned; other next nodes never see it.
		Iterator<Node> it = nextNodes.iterator();
		// the first NodeEvaluator among the next nodes is considered
		while (it.hasNext()) {
		Node nextNode = it.next();
		if (nextNode instanceof NodeEvaluator) {
			return ((NodeEvaluator) nextNode).passParamMapToNextNodes(jobContext, paramsArr);
		}
		}

		// means no next node is a NodeEvaluator.
		return false;
	}

	public boolean passParamMapToNextNodes(JobContext jobContext) {
		// Copies the collected maps into an array; with none collected, an empty grid is still
		// offered to an evaluator.
		ParamMap[] paramGrid = new ParamMap[paramMaps.size()];
		for(int i = 0; i < paramMaps.size(); i++)
			paramGrid[i] = paramMaps.get(i);
		return passParamMapToNextNodes(jobContext, paramGrid);
	}

	@Override
	public boolean passEstimatorToNextNodes(JobContext jobContext, Estimator estimator) {

		Node nextNode = null;
		for (Iterator<Node> it = nextNodes.iterator(); it.hasNext();) {
			nextNode = it.next();
			if (nextNode instanceof NodeEvaluator) {
				((NodeEvaluator) nextNode).passEstimatorToNextNodes(jobContext, estimator);
				return true;
			}
		}
		// means NodeEvaluator was not encountered.
		return false;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {

		Pipeline pipeline = new Pipeline();
		PipelineStage[] stagesArr = new PipelineStage[stages.size()];
		stagesArr = stages.toArray(stagesArr);
		pipeline.setStages(stagesArr);

		// Both hand-offs are attempted, and each walks the next nodes separately.
		boolean passedEstimator = passEstimatorToNextNodes(jobContext, pipeline);
		boolean passedParamMap = passParamMapToNextNodes(jobContext);
			
		if (!passedEstimator && !passedParamMap)
		{
			// With no frame, nothing is fitted or passed, but the next nodes are still executed.
			if (dataFrame != null) {
				ModelTrainingTimeUtil modelTrainTimeUtil = new ModelTrainingTimeUtil();
				modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis());
	            PipelineModel model = pipeline.fit(dataFrame);
				modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis());
	            // The fitted PipelineModel is stored in the workflow context and also passed to
	            // next nodes.
	            jobContext.workflowctx().outPipelineModel(this, model);
				FireMLModel fireMLModel = passSparkMLModelToNextNodes(jobContext, model);
				
				OutputModel outputModel = new OutputModel();
				outputModel.algorithm = "Spark Pipeline";
				outputModel.model_path = "";
				outputModel.category = "Pipeline";
				outputModel.features = "";
				
				// The summary and metrics are left as empty objects because no per-stage details
				// are collected here.
				outputModel.model_summary = new OutputModelSummary();
				outputModel.model_uuid = fireMLModel.uuid;
				outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.type);
				outputModel.features_importance = "";
				outputModel.train_metrics = new OutputModelSummary();
				outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime();
				outputModel.title = "Spark Pipeline";
				outputModel.description = "Spark Pipeline";
				jobContext.workflowctx().outModel(this, outputModel);
	            passDataFrameToNextNodes(jobContext, dataFrame);
			}
			executeNextNodes(jobContext, dataFrame);
		}
		else 
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);	

	}

}
