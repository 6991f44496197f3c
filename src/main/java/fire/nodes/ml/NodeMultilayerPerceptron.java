/*
 * Trains a Spark multilayer perceptron classifier from the node's settings and reports it. execute
 * first offers the configured estimator to downstream nodes as a pipeline stage, an estimator and
 * a param map; if any one is taken, it forwards the DataFrame and stops without training.
 * Otherwise it may split off a validation set, then fits and times the model and passes it on. It
 * also builds an OutputModel whose training and validation metrics come from buildMetricsTable,
 * which also emits one table per data set. The full input DataFrame, not the training split, is
 * what moves on to the next nodes.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.mlmodels.FireMLModel;
import fire.output.OutputModel;
import fire.output.OutputModelSummary;
import fire.output.OutputTable;
import fire.schemautil.SchemaUtil;

import allara.util.StringString;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.spark.ml.classification.MultilayerPerceptronClassificationModel;
import org.apache.spark.ml.classification.MultilayerPerceptronClassifier;
import org.apache.spark.ml.evaluation.BinaryClassificationEvaluator;
import org.apache.spark.ml.evaluation.MulticlassClassificationEvaluator;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeMultilayerPerceptron extends NodePredictor implements Serializable{

	private static final long serialVersionUID = 1L;
	public NodeMultilayerPerceptron() {

    }

    public NodeMultilayerPerceptron(int id, String name) {
		super(id, name);
	}

	// comma-separated number of units per layer, from input layer to output layer; default 2,2,5 if fewer than two given
	public String layers;

	// maximum of iterations to learn, default 100
	public int maxIter = 100;

	// block size used during training, default 128
	public int blockSize = 128;

	// default 1234
	public long seed = 1234L;

	// detect convergence, default 1.0E-6
	public double tol = 1E-6;


	/**
	 * Optimizer name handed to Spark unchanged.
	 */
	public String solver = "l-bfgs";

	// default 0.03
	public double stepSize = 0.03;

	/** Fraction of records used for training; remainder goes to validation set. */
	public double splitRatio = 1.0;

	@Override
	public void execute(JobContext jobContext) throws Exception{

		MultilayerPerceptronClassifier neuralNets = new MultilayerPerceptronClassifier();

		// Entries are trimmed before parsing, so 4, 8, 3 gives {4, 8, 3}; a single entry or an
		// empty string yields one token and keeps the default, and a non-integer entry throws
		// NumberFormatException. Spark takes the first size as the feature vector length and the
		// last as the number of classes.
		String[] temp = layers.split(",");
		int size = temp.length;
		int[] unitsInLayersTemp = {2,2,5};
		if (size >= 2) {
			unitsInLayersTemp = new int[size];
			for (int i=0; i<temp.length; i++) {
				unitsInLayersTemp[i] = Integer.parseInt(temp[i].trim() );
			}
		}

		neuralNets.setLayers ( unitsInLayersTemp);
		neuralNets.setMaxIter(maxIter);

		neuralNets.setBlockSize( blockSize );
		neuralNets.setSeed( seed);
		neuralNets.setTol(tol);
		neuralNets.setSolver(solver);
		neuralNets.setStepSize(stepSize);
		neuralNets.setLabelCol(labelCol);
		neuralNets.setFeaturesCol(featuresCol);


        // Pass the pipeline stage (neuralNets) to next nodes
        boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, neuralNets);

        // Pass the Estimator (neuralNets) to next nodes
        boolean passedEstimator = passEstimatorToNextNodes(jobContext, neuralNets);


        // pass param map to next nodes per option
        boolean passedParamMap = passParamMapToNextNodes(jobContext, neuralNets);
        // All three hand-offs above run before this check, so downstream nodes can receive the
        // stage, the estimator and the param map together; any one of them skips training.
        if(passedToPipeline || passedEstimator || passedParamMap) {
            // no need to run, stop here
            // now passing dataFrame to next nodes
            passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
            return;
        }

        Dataset<Row> trainDF = dataFrame;
        Dataset<Row> valDF   = null;
        // Splitting only happens strictly between 0 and 1; the default 1.0, zero or out-of-range
        // values train on all rows with no validation set. With 0.8 the weights are {0.8, 0.2},
        // and the fixed seed 42 repeats the same split for the same data and partitioning.
        if (splitRatio > 0.0 && splitRatio < 1.0) {
            Dataset<Row>[] splits = dataFrame.randomSplit(new double[]{splitRatio, 1.0 - splitRatio}, 42L);
            trainDF = splits[0];
            // randomSplit returns one frame per weight, two here; the empty limit(0) frame would
            // be skipped by the count check below.
            valDF   = splits.length > 1 ? splits[1] : dataFrame.limit(0);
        }

        // Only the fit is timed; metric building and reporting come after the end mark.
        ModelTrainingTimeUtil modelTrainTimeUtil = new ModelTrainingTimeUtil();
        modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis());
        MultilayerPerceptronClassificationModel neuralNetsModel = neuralNets.fit(trainDF);
        modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis());
        jobContext.workflowctx().outNeuralNetsModel(this, neuralNetsModel );

		// The returned wrapper supplies the UUID and technology type recorded below.
		FireMLModel fireMLModel = passSparkMLModelToNextNodes(jobContext, neuralNetsModel);

		// Names of the input columns behind the features vector, listed in the report.
		String[] colNames = SchemaUtil.getColNamesForVectorAssembler(dataFrame, featuresCol);

        // Build the OutputModel to send to the GUI.
        OutputModel outputModel = new OutputModel();
        outputModel.algorithm = "Spark MultilayerPerceptron";
		outputModel.model_path = "";
		outputModel.category = "Classification";
		outputModel.features = outputModelFeatures(colNames);
		outputModel.model_summary = getModelSummary(neuralNetsModel);
        outputModel.model_uuid = fireMLModel.uuid;
        outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.type);

        // ── Training metrics ──────────────────────────────────────────────────
        OutputModelSummary trainSummary = buildMetricsTable(jobContext, neuralNetsModel, trainDF, "Training Metrics");
        outputModel.train_metrics = trainSummary;

        // ── Validation metrics ────────────────────────────────────────────────
        if (valDF != null && valDF.count() > 0) {
            OutputModelSummary valSummary = buildMetricsTable(jobContext, neuralNetsModel, valDF, "Validation Metrics");
            outputModel.validation_metrics = valSummary;
        }

        // Calculating training time
        outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime();


        outputModel.title = "MultilayerPerceptron Model";
        outputModel.description = "Add description";

        // Also prints the model JSON to standard output.
        System.out.println(outputModel.toJSON());

        jobContext.workflowctx().outModel(this, outputModel );
        // now passing dataFrame to next nodes
        passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		
	}

	/**
	 * Evaluates the model on {@code df} and emits a "Metrics / Value" OutputTable
	 * with the given title. Returns the OutputModelSummary array for the model report.
	 */
	private OutputModelSummary buildMetricsTable(
			JobContext jobContext,
			MultilayerPerceptronClassificationModel model,
			Dataset<Row> df,
			String tableTitle) {

		// transform appends prediction, raw prediction and probability columns, which the
		// evaluators below read by the model's column names.
		Dataset<Row> scored = model.transform(df);

		// Taken from the model's number of classes, so the training and validation tables report
		// the same metrics whatever labels df happens to hold.
		long uniqueLabels = model.numClasses();

		OutputModelSummary summary = new OutputModelSummary();
		summary.contentType = "array";
		java.util.ArrayList<StringString> content = new java.util.ArrayList<>();

		String[][] tableValues;

		// Two or fewer classes take the binary branch, where accuracy is counted directly as
		// matching rows over all rows, e.g. 90 matches in 100 rows gives 0.9; an empty df gives
		// 0.0 over 0, which is NaN.
		if (uniqueLabels <= 2) {
			Dataset<Row> lblPred = scored.select(model.getLabelCol(), model.getPredictionCol());
			double accuracy = (double) lblPred
				.filter(lblPred.col(model.getLabelCol()).equalTo(lblPred.col(model.getPredictionCol())))
				.count() / lblPred.count();

			content.add(new StringString("Accuracy", String.valueOf(accuracy)));

			// The area metrics read the raw prediction scores rather than the hard predictions.
			BinaryClassificationEvaluator be = new BinaryClassificationEvaluator()
				.setLabelCol(model.getLabelCol())
				.setRawPredictionCol(model.getRawPredictionCol());
			be.setMetricName("areaUnderROC");
			double auroc = be.evaluate(scored);
			content.add(new StringString("AreaUnderROC", String.valueOf(auroc)));
			be.setMetricName("areaUnderPR");
			double aupr = be.evaluate(scored);
			content.add(new StringString("AreaUnderPR", String.valueOf(aupr)));

			tableValues = new String[4][2];
			tableValues[0][0] = "Metrics"; tableValues[0][1] = "Value";
			tableValues[1][0] = "Accuracy";          tableValues[1][1] = String.valueOf(accuracy);
			tableValues[2][0] = "AreaUnderROC";      tableValues[2][1] = String.valueOf(auroc);
			tableValues[3][0] = "AreaUnderPR";       tableValues[3][1] = String.valueOf(aupr);
		} else {
			// More than two classes use the multiclass evaluator on the hard predictions,
			// reporting four metrics.
			MulticlassClassificationEvaluator me = new MulticlassClassificationEvaluator()
				.setLabelCol(model.getLabelCol())
				.setPredictionCol(model.getPredictionCol());
			me.setMetricName("accuracy");  double accuracy = me.evaluate(scored);
			content.add(new StringString("Accuracy", String.valueOf(accuracy)));
			me.setMetricName("f1");        double f1       = me.evaluate(scored);
			content.add(new StringString("F1", String.valueOf(f1)));
			me.setMetricName("weightedPrecision"); double wPrec = me.evaluate(scored);
			content.add(new StringString("WeightedPrecision", String.valueOf(wPrec)));
			me.setMetricName("weightedRecall");    double wRec  = me.evaluate(scored);
			content.add(new StringString("WeightedRecall", String.valueOf(wRec)));

			tableValues = new String[5][2];
			tableValues[0][0] = "Metrics"; tableValues[0][1] = "Value";
			tableValues[1][0] = "Accuracy";          tableValues[1][1] = String.valueOf(accuracy);
			tableValues[2][0] = "F1";                tableValues[2][1] = String.valueOf(f1);
			tableValues[3][0] = "WeightedPrecision"; tableValues[3][1] = String.valueOf(wPrec);
			tableValues[4][0] = "WeightedRecall";    tableValues[4][1] = String.valueOf(wRec);
		}

		// Emits the table as a side effect under this node's id; the training and validation
		// tables differ only by title and values.
		OutputTable outputTable = new OutputTable();
		outputTable.id          = this.id;
		outputTable.name        = this.name;
		outputTable.title       = tableTitle;
		outputTable.cellValues  = tableValues;
		outputTable.resultType  = 3;
		outputTable.displayDataType = false;
		jobContext.workflowctx().outTable(this, outputTable);

		summary.contentArray = content;
		return summary;
	}

	/**
	 * Reports the configured settings from this node's fields, not values read from the fitted
	 * model.
	 */
	public OutputModelSummary getModelSummary(MultilayerPerceptronClassificationModel model) {
        OutputModelSummary outputModelSummary = new OutputModelSummary();
        outputModelSummary.contentType = "array";
        ArrayList<StringString> content = new ArrayList<>();
        content.add(new StringString("Layers", layers));
        content.add(new StringString("MaxIter", String.valueOf(maxIter)));
        content.add(new StringString("BlockSize", String.valueOf(blockSize)));
        content.add(new StringString("seed", String.valueOf(seed)));
        content.add(new StringString("Tol", String.valueOf(tol)));
        content.add(new StringString("solver", solver));
        content.add(new StringString("stepSize", String.valueOf(stepSize)));
        content.add(new StringString("Label Column", labelCol));
        outputModelSummary.contentArray = content;

        return outputModelSummary;
    }

	/**
	 * Joins names with a comma and space and ends with one trailing space, e.g. {a, b} gives a, b
	 * followed by a space; null gives an empty string.
	 */
	public String outputModelFeatures(String[] colNames) {
        String featuresColumns = "";
        if (colNames != null) {
            for (int i = 0; i < colNames.length; i++) {
                if(i == colNames.length-1) {
                    featuresColumns += colNames[i] + " ";
                } else
                    featuresColumns += colNames[i] + ", ";
            }
        }
        return featuresColumns;
    }

    /**
     * Returns a summary whose content list is empty.
     */
    public OutputModelSummary getTrainMetrics(){
        OutputModelSummary outputModelSummary = new OutputModelSummary();
        outputModelSummary.contentType = "array";
        ArrayList<StringString> content = new ArrayList<>();
        outputModelSummary.contentArray = content;
        return outputModelSummary;
    }

}
