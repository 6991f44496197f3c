/*
 * Configures a Spark ALS recommender from the public fields, fits it on the node's incoming
 * dataFrame, and hands the fitted ALSModel plus the unchanged frame to the next nodes.
 * generatePysparkCode writes Python that builds and fits an ALS from the same fields, then binds
 * the output frame to the input.
 */
package fire.nodes.ml;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.recommendation.ALS;
import org.apache.spark.ml.recommendation.ALSModel;

public class NodeALS extends NodePredictor implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String userCol;
	public String itemCol;
	public String ratingCol;
	public String predictionCol;
	
	/**
	 * These initializers equal Spark's ALS defaults, and execute calls a setter only when a field
	 * differs from them.
	 */
	public int maxIter = 10;
	public double regParam = 0.1;
	public double alpha = 1.0;
	public int checkpointInterval = 10;
	public int rank = 10;
	
	public Long seed;
	public boolean nonnegative;
	public int numItemBlocks = 10;
	public int numUserBlocks = 10;
	public boolean implicitPrefs = false;
	
	public NodeALS()
	{
		
	}

	public NodeALS(int id, String name) {
		super(id, name);
	}
	
	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		String inputDF=CodeGenerationUtil.getfirstinputdf(wf,this);
		String outDF = CodeGenerationUtil.getoutputdf(wf,this);
		String im="from pyspark.ml.recommendation import ALS, ALSModel \n";
		String nonnegativeBool =  "False";
		
		if(nonnegative)
			nonnegativeBool = "True";
		String implicitPrefsBool = "False";
		if(implicitPrefs) {
			implicitPrefsBool = "True";
		}
		// The emitted Python wraps numbers in int() or float(), includes the seed argument only
		// when seed is non-null, and writes the two booleans as True or False.
		im=im+"als = ALS(rank=int("+rank+"), maxIter=int("+maxIter+"), regParam=float("+regParam+")," + "numUserBlocks=int("+numUserBlocks+"), "+ "numItemBlocks=int("+numItemBlocks+"),"+ "implicitPrefs="+implicitPrefsBool+", alpha=float("+alpha+"), userCol=\""+userCol+"\", itemCol=\""+itemCol+"\", "+(seed != null ? "seed= int("+seed+"), " : "")+"ratingCol=\""+ratingCol+"\", nonnegative=" + nonnegativeBool + ","+"checkpointInterval= int("+checkpointInterval+")) \n";
		im=im+"alsModel: ALSModel = als.fit("+inputDF+") \n";
		CodeGenerationUtil.addCode(sb,im,numTabs);
		// The output frame is the input itself, and the fitted model exists only in the alsModel
		// variable.
		CodeGenerationUtil.addCode(sb,outDF + "=" + inputDF, numTabs);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		ALS als=new ALS();
		als.setUserCol(userCol);
		als.setItemCol(itemCol);
		als.setRatingCol(ratingCol);
		
		if(predictionCol != null && predictionCol.trim().length() > 0)
			als.setPredictionCol(predictionCol);
		
		if(this.rank != 10)
			als.setRank(this.rank);
		
		if (this.maxIter != 10)
			als.setMaxIter(this.maxIter);
		
		if (this.regParam != 0.1)
			als.setRegParam(this.regParam);
		
		if (this.alpha != 1.0)
			als.setAlpha(this.alpha);
		
		if (this.implicitPrefs)
			als.setImplicitPrefs(this.implicitPrefs);
		
		if (this.numItemBlocks != 10)
			als.setNumItemBlocks(this.numItemBlocks);
		
		if (this.numUserBlocks != 10)
			als.setNumUserBlocks(this.numUserBlocks);
		
		if (this.checkpointInterval != 10)
			als.setCheckpointInterval(this.checkpointInterval);
		
		if (this.nonnegative) {
			als.setNonnegative(this.nonnegative);
		}
		
		
		// A seed of 0 is treated like null here, which leaves Spark's own seed in place.
		if (this.seed != null && this.seed != 0)
			als.setSeed(this.seed);
		
		ALSModel alsModel=als.fit(dataFrame);
		
		
		// The model is handed over before the call that runs the next nodes with the unchanged
		// input frame.
		passSparkMLModelToNextNodes(jobContext, alsModel);		
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}
	

}
