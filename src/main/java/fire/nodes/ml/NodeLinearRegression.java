/*
 * Builds a Spark ML LinearRegression from the node's public fields, then either hands it to later
 * nodes or trains it here. It can pass it on as a pipeline stage, as an estimator, or as a
 * parameter grid. If none of those hand-offs succeed, it splits the input with a fixed seed and
 * fits on the training part. It then reports the parameters, feature weights, training metrics and
 * five validation metrics, and can append coefficients plus intercept as CSV. The input dataFrame
 * is passed on unchanged whenever something was handed off or training ran. generatePysparkCode
 * emits Python that builds and fits the same estimator.
 */
package fire.nodes.ml;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.mlmodels.FireMLModel;
import fire.output.OutputModel;
import fire.output.OutputModelSummary;
import fire.output.OutputTable;
import fire.samplecode.ParsePath;
import fire.schemautil.SchemaUtil;
import fire.util.mlmodel.SparkTrainMetrics;
import fire.util.parse.ParseDouble;
import fire.util.parse.ParseInt;
import fire.workflowengine.Workflow;

import allara.util.StringString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.ml.evaluation.RegressionEvaluator;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.regression.LinearRegression;
import org.apache.spark.ml.regression.LinearRegressionModel;
import org.apache.spark.ml.tuning.ParamGridBuilder;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

public class NodeLinearRegression extends NodePredictor implements Serializable {


	private static final long serialVersionUID = 1L;

	public String modelIdentifier;
	
	public int maxIter;
	
	public double elasticNetParam;
	
	public boolean fitIntercept;
	
	public double regParam;
	
	public boolean standardization;
	
	public double tol;
	
	public String solver;
	
	public String  weightCol;
	
	public String  regParamGrid=null;
	
	public String elasticNetGrid=null;
	
	public String maxIterGrid=null;
	
	public int aggregationDepth;
	
	public double epsilon;
	
	public String loss;
	
	/**
	 * When null or empty, no coefficient file is written; otherwise it is resolved through getPath
	 * before writing.
	 */
	public String saveCoefficientsPath="";
	
	/**
	 * Share of rows used for training. Only values strictly between 0 and 1 split the data; 0.8
	 * gives roughly an 80/20 split, while 0 or 1 trains on all rows and skips validation.
	 */
	public double splitRatio = 0.8;
	
	public NodeLinearRegression(){
		
	}
	
	/**
	 * Hands the index and name to NodePredictor.
	 */
	public NodeLinearRegression(int ind, String name){
		super(ind,name);
	}
	
	
	/**
	 * Each non-empty parsed grid becomes one axis, and build() returns the cross product: 3
	 * regParam values and 2 elasticNet values give 6 ParamMaps. With no axes, ParamGridBuilder
	 * returns a single empty ParamMap.
	 */
	public boolean passParamMapToNextNodes(JobContext jobContext, LinearRegression lr) {
		ParamGridBuilder gridBuilder = new ParamGridBuilder();
		
		double[] regParamGridDouble =ParseDouble.toDoubleArray(regParamGrid);
		if(regParamGridDouble.length > 0){
			gridBuilder.addGrid(lr.regParam(), regParamGridDouble);
		}
		
		double[] elasticNetGridDouble =ParseDouble.toDoubleArray(elasticNetGrid);
		if(elasticNetGridDouble.length > 0){
			gridBuilder.addGrid(lr.elasticNetParam(), elasticNetGridDouble);
		}
		
		int[] maxIterInteger= ParseInt.toIntArray(maxIterGrid);
		if(maxIterInteger.length>0){
			gridBuilder.addGrid(lr.maxIter(), maxIterInteger);
		}
		
		ParamMap[] paramGrid = gridBuilder.build();
		// The result of the overload decides, in execute, whether this node skips its own
		// training.
		return passParamMapToNextNodes(jobContext, paramGrid);
	}
	
	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int tabCount) throws Exception{
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf,this);
		String outDF = CodeGenerationUtil.getoutputdf(wf,this);
		
		String im = "from pyspark.ml.regression import LinearRegression, LinearRegressionModel \n";
		String fitInterceptBool = "False";
		if(fitIntercept == true) fitInterceptBool = "True";
		
		String standardizationBool = "False";
		if(standardization == true) standardizationBool = "True";
		
		String weightColNew = "";
		// The column name is wrapped in quotes here so it can be spliced directly as a Python
		// string argument.
		if(weightCol != null && weightCol.trim().length() > 0) weightColNew = "\""+weightCol+"\"";
		
		String predictionColumn = "prediction";
		if(predictionCol != null && predictionCol.trim().length() > 0) predictionColumn = predictionCol;
		
		im = im + "linear = LinearRegression(labelCol=\"" + labelCol + "\", featuresCol=\"" + featuresCol + "\", predictionCol=\""+ predictionColumn + "\",fitIntercept=" + fitInterceptBool + ",  maxIter=int(" + maxIter + "), tol=float(" + tol + "), regParam=float(" + regParam + "), elasticNetParam=float(" + elasticNetParam + "), standardization=" + standardizationBool + ", solver=\"" + solver + "\"";
		
		// The weightCol argument is appended only when a weight column was set; either branch
		// closes the constructor call.
		if(weightColNew != "") im = im + ",weightCol=" + weightColNew + ")\n";
		else im = im + ") \n";
		
		im +="spark_model = linear.fit(" + inputDF + ") \n";
		
		CodeGenerationUtil.addCode(sb,im, tabCount);
		// The output name is bound to the input frame, so downstream code sees the same data while
		// spark_model stays a separate variable.
		CodeGenerationUtil.addCode(sb,outDF + "=" + inputDF, tabCount);
	}
	
	@Override
	public void execute(JobContext jobContext) throws Exception {
		
		// Get modelIdentifier
		modelIdentifier = jobContext.getNodeGeneratedParameterValue(id, "modelIdentifier", modelIdentifier);
		if(modelIdentifier != null && !modelIdentifier.isEmpty()){
			jobContext.workflowctx().out("Model Identifier : " + modelIdentifier);
			
		}
		
		//get Linear model
		LinearRegression lr = new LinearRegression();
		lr.setFeaturesCol(featuresCol);
		lr.setLabelCol(labelCol);
		
		// Each setter runs only when the field differs from the Spark default in the trailing
		// comment. tol is compared with exact double equality.
		if(maxIter != 100) lr.setMaxIter(maxIter);  // default = 100
		if(elasticNetParam != 0.0) lr.setElasticNetParam(elasticNetParam);  // default 0
		if(!fitIntercept) lr.setFitIntercept(fitIntercept);  // default true
		if(regParam != 0.0) lr.setRegParam(regParam);  // default 0
		if(!standardization) lr.setStandardization(standardization); // default true
		if(tol != 0.000001) lr.setTol(tol);  //default 1e-6
		// A null solver or loss falls back to the named default, so these fields may be left
		// unset.
		if(solver == null) lr.setSolver("auto");  // default auto
		else lr.setSolver(solver);
		
		if(predictionCol!= null && predictionCol.trim().length() >0) lr.setPredictionCol(predictionCol); // default prediction
		if(weightCol != null && weightCol.trim().length() > 0) lr.setWeightCol(weightCol);
		if(aggregationDepth != 2) lr.setAggregationDepth(aggregationDepth); // default 2
		if(epsilon != 1.35) lr.setEpsilon(epsilon);  // default 1.35
		if(loss == null) lr.setLoss("squaredError"); // default squaredError
		else lr.setLoss(loss);
		
		// All three hand-offs are attempted as separate statements, so each runs even if an
		// earlier one succeeded.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, lr);
		boolean passedEstimator = passEstimatorToNextNodes(jobContext, lr);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, lr);
		
		// When any hand-off succeeded, this node does not fit; later nodes get the estimator or
		// grid along with the data.
		if(passedToPipeline || passedEstimator || passedParamMap){
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);	
		}else{
			// With no input frame nothing is trained or passed on.
			if(dataFrame != null){
				LinearRegressionModel model;
				
				ModelTrainingTimeUtil modelTrainTimeUtil = new ModelTrainingTimeUtil();
				
				Dataset<Row> trainDF = dataFrame;
				Dataset<Row> valDF = null;

				if (splitRatio > 0 && splitRatio < 1) {
					// A fixed seed makes the split repeatable for the same data and partitioning.
					long splitSeed = 42L;
					Dataset<Row> splits[] = dataFrame.randomSplit(new double[] { splitRatio, 1 - splitRatio }, splitSeed);
					trainDF = splits[0];
					// If the split yields a single part, an empty frame stands in so the count
					// check below skips validation.
					valDF = splits.length > 1 ? splits[1] : dataFrame.limit(0);
				}

				
				// Only the fit call falls between these two timestamps.
				modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis());
				model = lr.fit(trainDF);			// fit the model		
				modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis());
				
				FireMLModel fireMLModel = passSparkMLModelToNextNodes(jobContext,model);				
				// Names are looked up by the column position of each coefficient when saving
				// below, so they must cover every coefficient index.
				String[] colNames = SchemaUtil.getColNamesForVectorAssembler(dataFrame, featuresCol);	// get columns used in vector assembler to give more user friendly output
				
				jobContext.workflowctx().outLinearRegressionModel(this, model);	

				// Output Model
				OutputModel outputModel = new OutputModel();
				outputModel.algorithm = "Spark LinearRegression";
				outputModel.model_path = "";
				outputModel.category = "Regression";
				outputModel.features = outputModelFeatures();
				outputModel.model_summary = getModelSummary(model);
				// The uuid comes from the model registered by passSparkMLModelToNextNodes just
				// above.
				outputModel.model_uuid = fireMLModel.uuid;
				outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.type);
				outputModel.features_importance = getFeaturesImportance(model);
				outputModel.train_metrics = SparkTrainMetrics.getLinearRegressionTrainMetrics(model, jobContext, this);
				outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime();
				outputModel.title = "Linear Regression Model";
				outputModel.description = "Add description";
				
				// count() runs a Spark job over the validation part; an empty part leaves
				// validation_metrics null.
				if (valDF != null && valDF.count() > 0) {
					Dataset<Row> pdf = model.transform(valDF);

					OutputModelSummary outputModelSummary1 = new OutputModelSummary();
					outputModelSummary1.contentType = "array";
					ArrayList<StringString> content = new ArrayList<>();
					RegressionEvaluator evaluator = new RegressionEvaluator();
					evaluator.setPredictionCol(model.getPredictionCol());
					evaluator.setLabelCol(model.getLabelCol());

					// Table
					String values[][] = new String[6][2];
					values[0][0] = "Metrics";
					values[0][1] = "Value";

					evaluator.setMetricName("rmse");
					double rmse = evaluator.evaluate(pdf);
					content.add(new StringString("RootMeanSquaredError", String.valueOf(rmse)));
					
					values[1][0] = "RootMeanSquaredError";
					values[1][1] = String.valueOf(rmse);

					evaluator.setMetricName("mse");
					double mse = evaluator.evaluate(pdf);
					content.add(new StringString("MeanSquaredError", String.valueOf(mse)));

					values[2][0] = "MeanSquaredError";
					values[2][1] = String.valueOf(mse);
					
					evaluator.setMetricName("mae");
					double mae = evaluator.evaluate(pdf);
					content.add(new StringString("MeanAbsoluteError", String.valueOf(mae)));

					values[3][0] = "MeanAbsoluteError";
					values[3][1] = String.valueOf(mae);
					
					evaluator.setMetricName("r2");
					double r2 = evaluator.evaluate(pdf);
					content.add(new StringString("R2", String.valueOf(r2)));
					
					values[4][0] = "R2";
					values[4][1] = String.valueOf(r2);
					
					evaluator.setMetricName("var");
					double var = evaluator.evaluate(pdf);
					content.add(new StringString("ExplainedVariance", String.valueOf(var)));
					
					values[5][0] = "ExplainedVariance";
					values[5][1] = String.valueOf(var);
					
					outputModelSummary1.contentArray = content;
					outputModel.validation_metrics = outputModelSummary1;
					
					// Table Output
					OutputTable outputTable1 = new OutputTable();
					outputTable1.resultType = 3;
					outputTable1.id = id;
					outputTable1.name = name;
					outputTable1.title = "Validation Metrics";
					outputTable1.cellValues = values;
					outputTable1.displayDataType = false;
					jobContext.workflowctx().outTable(this,outputTable1);
					
				} else {
					outputModel.validation_metrics = null;
				}

				jobContext.workflowctx().outModel(this, outputModel);		
				
				/* save coefficients and intercept as a dataframe*/
				if (saveCoefficientsPath != null && !saveCoefficientsPath.isEmpty()) {
					// Coefficient i is written under colNames[i]; fewer names than coefficients
					// throws here.
					double[] coefficients = model.coefficients().toArray();  // get coefficients
					double intercept = model.intercept();  // get intercept
					
					List<Row> data = new ArrayList<Row>();
					for (int i = 0; i < coefficients.length; i++) {
						data.add(RowFactory.create(colNames[i], coefficients[i]));
					}
					
					// The intercept is written as the last row, after all coefficients.
					data.add(RowFactory.create("Intercept", intercept));		// add row for intercept

					StructType schema = new StructType(new StructField[] {
							DataTypes.createStructField("Names", DataTypes.StringType, false),
							DataTypes.createStructField("Coefficients", DataTypes.DoubleType, false) });

					// create dataframe
					Dataset<Row> coefficientsDF = jobContext.session().createDataFrame(data, schema);
					
					// save dataframe
					String p = getPath(saveCoefficientsPath, jobContext, id);
					// Append mode adds files on each run instead of replacing earlier output at
					// the path.
					coefficientsDF.write().mode(SaveMode.Append).option("header", "true").csv(p);
					jobContext.workflowctx().out( this,"Successfully saved coefficients and intercept at : " + p);
				}
				// The original input, not the split parts or predictions, goes to the next nodes.
				passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
			}
		}	
	}
	

	/**
	 * The twelve entries are read back from the fitted model, so they show the values actually
	 * used, defaults included.
	 */
	public OutputModelSummary getModelSummary(LinearRegressionModel model) {
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		ArrayList<StringString> content = new ArrayList<>();
		content.add(new StringString("MaxIter", String.valueOf(model.getMaxIter())));
		content.add(new StringString("RegParam", String.valueOf(model.getRegParam())));
		content.add(new StringString("ElasticNetParam", String.valueOf(model.getElasticNetParam())));
		content.add(new StringString("FitIntercept", String.valueOf(model.getFitIntercept())));
		content.add(new StringString("Standardization", String.valueOf(model.getStandardization())));
		content.add(new StringString("Tol", String.valueOf(model.getTol())));
		content.add(new StringString("solver", String.valueOf(model.getSolver())));
		content.add(new StringString("Coefficients", String.valueOf(model.coefficients().toString())));
		content.add(new StringString("Intercept", String.valueOf(model.intercept())));
		content.add(new StringString("AggregationDepth", String.valueOf(model.getAggregationDepth())));
		content.add(new StringString("Epsilon", String.valueOf(model.getEpsilon())));
		content.add(new StringString("Loss", String.valueOf(model.getLoss())));
		outputModelSummary.contentArray = content;
		
		return outputModelSummary;
	}

	
	/**
	 * Names are joined with ", " and the last one gets a trailing space: ["a","b"] gives "a, b ".
	 * A null name array gives "".
	 */
	public String outputModelFeatures() throws Exception {
		String[] colNames = SchemaUtil.getColNamesForVectorAssembler(dataFrame, featuresCol); // get columns present in vector assembler

		String featuresColumns = "";
		if (colNames != null) {
			for (int i = 0; i < colNames.length; i++) {
				if (i == colNames.length - 1) {
					featuresColumns = featuresColumns + colNames[i] + " ";
				} else {
					featuresColumns = featuresColumns + colNames[i] + ", ";
				}
			}
		}
		return featuresColumns;
	}

	
	/**
	 * Each coefficient is divided by the signed sum of all coefficients and scaled to percent. For
	 * example, [2, -1, 3] sums to 4 and gives 50, -25 and 75. A zero sum yields infinite or NaN
	 * values.
	 */
	public String getFeaturesImportance(LinearRegressionModel model) throws Exception {
		double[] coefficients = model.coefficients().toArray();

		// calculate sum of coefficients
		double sum_coefficients = 0.0;
		for (int j = 0; j < coefficients.length; j++) {
			sum_coefficients = sum_coefficients + coefficients[j];
		}
		String[] colNames = SchemaUtil.getColNamesForVectorAssembler(dataFrame, featuresCol);
		String feature_importance = "";
		// Without feature names the result is an empty string, even though the sum was already
		// computed.
		if (colNames == null) return feature_importance;
		int i = 0;
		for (String column : colNames) {
			// Columns and coefficients are paired by position, so the i-th name labels the i-th
			// coefficient.
			feature_importance = feature_importance + column + ", " + coefficients[i] / sum_coefficients * 100 + " \n";
			i = i + 1;
		}

		return feature_importance;

	}

	
	/**
	 * Loop values for counterValue are substituted first; only text that still holds both braces
	 * then goes through ParsePath.getPath.
	 */
	public static String getPath(String path, JobContext ctx, int counterValue) {

		String newPath = path;
		newPath = ParsePath.getPathReplaceWithLoopValue(newPath, ctx, counterValue);
		if (newPath.contains("{") && newPath.contains("}")) {
			newPath = ParsePath.getPath(newPath);
		}
		return newPath;
	}
	

}
