/*
 * Converts workflow node results into output objects and hands each one to a delivery method that
 * a concrete subclass supplies. Plain strings, timestamps, Spark ML models, DataFrame schemas,
 * Rows, matrices and summary maps are each turned into text or a string grid. Node id and name are
 * stamped on most outputs. The grid is wrapped in an OutputTable with a title and result type, and
 * the finished object goes to one of the abstract out* methods. Those abstract methods, plus the
 * optional no-op status and log hooks, are the only points where a subclass decides what happens
 * to an output.
 */
package fire.workflowengine;

import fire.output.CreateDataset;
import fire.output.DataDriftMetricsOutput;
import fire.output.Output;
import fire.output.OutputBarGroupChart;
import fire.output.OutputBubbleChart;
import fire.output.OutputConfusionMatrixChart;
import fire.output.OutputCorrelation;
import fire.output.OutputCount;
import fire.output.OutputDataPreview;
import fire.output.OutputDataQuality;
import fire.output.OutputDataQualityRecommendations;
import fire.output.OutputDataQualitySummary;
import fire.output.OutputDataSummary;
import fire.output.OutputDataValidation;
import fire.output.OutputExecuteWorkflow;
import fire.output.OutputFailure;
import fire.output.OutputFlagOutlier;
import fire.output.OutputForest;
import fire.output.OutputGauge;
import fire.output.OutputGraph;
import fire.output.OutputGraphValues;
import fire.output.OutputHeader;
import fire.output.OutputHeatmap;
import fire.output.OutputHierarchyGraph;
import fire.output.OutputHtml;
import fire.output.OutputLeaderBoard;
import fire.output.OutputMetrics;
import fire.output.OutputModel;
import fire.output.OutputModelEvaluation;
import fire.output.OutputModelSave;
import fire.output.OutputNodeStatus;
import fire.output.OutputPieChart;
import fire.output.OutputPipelineParameters;
import fire.output.OutputPredictionOverTime;
import fire.output.OutputRegionGeoGraph;
import fire.output.OutputRocCurve;
import fire.output.OutputScatterClusterChart;
import fire.output.OutputSubPlots;
import fire.output.OutputSuccess;
import fire.output.OutputTable;
import fire.output.OutputTableWithHighlight;
import fire.output.OutputText;
import fire.output.OutputWarning;
import fire.output.OutputWordCloud;
import fire.output.Visibility;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.spark.ml.Model;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.classification.GBTClassificationModel;
import org.apache.spark.ml.classification.LogisticRegressionModel;
import org.apache.spark.ml.classification.MultilayerPerceptronClassificationModel;
import org.apache.spark.ml.classification.RandomForestClassificationModel;
import org.apache.spark.ml.clustering.BisectingKMeansModel;
import org.apache.spark.ml.clustering.KMeansModel;
import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.ml.regression.GBTRegressionModel;
import org.apache.spark.ml.regression.LinearRegressionModel;
import org.apache.spark.ml.regression.LinearRegressionTrainingSummary;
import org.apache.spark.ml.regression.RandomForestRegressionModel;
import org.apache.spark.mllib.fpm.FPGrowth;
import org.apache.spark.mllib.linalg.Matrix;
import org.apache.spark.mllib.regression.RegressionModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * Implements Serializable, so a subclass's non-transient fields must also be serializable for a
 * context instance to be serialized along with the work that holds it.
 */
public abstract class WorkflowContext implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Each abstract method receives the node and an output object that the final helpers below
	 * have already filled in. The node may be null when it comes from out(String).
	 */
	public abstract void outText(Node node, OutputText obj);
	public abstract void outExecuteWorkflow(Node node, OutputExecuteWorkflow obj);
	public abstract void outGraph(Node node, OutputGraph obj);
	public abstract void outGraphValues(Node node, OutputGraphValues obj);
	/**
	 * outGraph is overloaded on the output type, so the Java compiler picks the overload from the
	 * static type of the argument, not its runtime class.
	 */
	public abstract void outGraph(Node node, OutputHierarchyGraph obj);
	public abstract void outGraph(Node node, OutputBarGroupChart obj);
	public abstract void outGraph(Node node, OutputScatterClusterChart obj);
    public abstract void outGraph(Node node, OutputRocCurve outputRocCurve);
	public abstract void outGraph(Node node, OutputConfusionMatrixChart outputConfusionMatrixChart);
    public abstract void outRegionGeoGraph(Node node, OutputRegionGeoGraph outputRegionGeoGraph);
	public abstract void outHeader(Node node, OutputHeader obj);
	public abstract void outTable(Node node, OutputTable obj);
	public abstract void outForest(Node node, OutputForest obj);
	public abstract void outSuccess(Node node, OutputSuccess obj);
	public abstract void outFailure(Node node, OutputFailure obj);
	public abstract void outWarning(Node node, OutputWarning outputWarning);
	public abstract void outHeatmap(Node node, OutputHeatmap obj);
	public abstract void outMetrics(Node node, OutputMetrics obj);
	public abstract void outModel(Node node, OutputModel obj);
	public abstract void outModelEvaluation(Node node, OutputModelEvaluation obj);
	public abstract void outDataDriftMetrics(Node node, DataDriftMetricsOutput obj);
	public abstract void outDataSummary(Node node, OutputDataSummary obj);
	public abstract void outCorrelation(Node node, OutputCorrelation obj);
	public abstract void outDataValidation(Node node, OutputDataValidation obj);
	public abstract void outModelSave(Node node, OutputModelSave obj);
	public abstract void outputSubPlots(Node node, OutputSubPlots obj);
	public abstract void outputGauge(Node node, OutputGauge obj);
	public abstract void outputBubbleChart(Node node, OutputBubbleChart obj);
	public abstract void outputHtml(Node node, OutputHtml obj);
	/**
	 * This is a method even though it shares its capitalised name with its parameter type; callers
	 * and overriding subclasses must spell it this way.
	 */
	public abstract void OutputWordCloud(Node node, OutputWordCloud obj);
	public abstract void outputLeaderboard(Node node, OutputLeaderBoard obj);
	public abstract void outGraph(Node node, OutputPieChart obj);
	public abstract void outputDataQuality(Node node, OutputDataQuality obj);
	public abstract void outputFlagOutlier(Node node, OutputFlagOutlier obj);
	public abstract void outputDataQualityRecommendations(Node node, OutputDataQualityRecommendations obj);
	public abstract void outputDataQualitySummary(Node node, OutputDataQualitySummary obj);
	public abstract void createDataset(Node node, CreateDataset obj);
    public abstract void outputPredictionOverTime(Node node, OutputPredictionOverTime obj);
	public abstract void outputCount(Node node, OutputCount obj);
	public abstract void outputDataPreview(Node node, OutputDataPreview obj);
	public abstract void outputTableWithHighlight(Node node, OutputTableWithHighlight obj);
	public abstract void outputPipelineParameters(Node node, OutputPipelineParameters obj);

    /**
     * Unlike the abstract methods, these hooks have empty default bodies, so a subclass only
     * overrides them if it wants node status updates or log lines.
     */
    public void outNodeStatus(OutputNodeStatus obj) { }
    public void outLog(int nodeId, String nodeName, String level, String source, String text) { }

    /**
     * Package-private, so classes in fire.workflowengine can reach this list directly; no method
     * in this class touches it.
     */
    ArrayList<Output> arr = new ArrayList<Output>();

	public FireSchema outputSchema = new FireSchema();
	/**
	 * Public and mutable, starting at "success" for every new context instance.
	 */
	public String messageFromUI = "success";

	/**
	 * The check lowercases the text first, so any header containing "stickynote" in any case, such
	 * as "StickyNote 2", produces no output and no call at all. A null node leaves id and name
	 * unset on the header.
	 */
	public final void outHeader(Node node, String text) {
		if(text.toLowerCase().contains("stickynote")) {
			return;
		}
		OutputHeader obj = new OutputHeader();
		if(node!=null) {
			obj.id = node.id;
			obj.name = node.name;
		}
		obj.text = text;
		outHeader(node, obj);
	}

  	public final void outSuccess(Node node, String text) {
    	OutputSuccess obj = new OutputSuccess();
    	if(node!=null) {
      		obj.id = node.id;
      		obj.name = node.name;
    	}
    	// The pattern yields the full month name, two-digit day, four-digit year and a 12-hour
    	// time with an AM/PM marker. LocalDateTime.now and ofPattern use the JVM's default time
    	// zone and locale.
    	String dateTimeDetails = LocalDateTime.now().format(DateTimeFormatter.ofPattern("MMMM dd, yyyy hh:mm:ss a"));
    	// The message becomes the caller's text, then " : ", then the timestamp.
    	obj.text = text + " : " + dateTimeDetails;

    	outSuccess(node, obj);
  	}

	/**
	 * Builds its output the same way as outSuccess. The date pattern is repeated in all three
	 * status helpers, so a format change has to be made in each.
	 */
	public final void outWarning(Node node, String text) {
		OutputWarning obj = new OutputWarning();
		if(node != null) {
			obj.id = node.id;
			obj.name = node.name;
		}
		String dateTimeDetails = LocalDateTime.now().format(DateTimeFormatter.ofPattern("MMMM dd, yyyy hh:mm:ss a"));
		obj.text = text + " : " + dateTimeDetails;
		outWarning(node, obj);
	}

	/**
	 * Same construction as outSuccess and outWarning, delivered through outFailure.
	 */
	public final void outFailure(Node node, String text) {
		OutputFailure obj = new OutputFailure();
		if(node!=null) {
			obj.id = node.id;
			obj.name = node.name;
		}
		String dateTimeDetails = LocalDateTime.now().format(DateTimeFormatter.ofPattern("MMMM dd, yyyy hh:mm:ss a"));
		obj.text = text + " : " + dateTimeDetails;
		outFailure(node, obj);
	}


	/**
	 * Each shorter overload funnels into the four-argument form, filling in result type 99 and
	 * EXPANDED visibility when they are not given.
	 */
	public final void out(Node node, String text) {
		out(node, text, 99, Visibility.EXPANDED);
	}

	public final void out(Node node, String text, int resultType) {
		out(node, text, resultType, Visibility.EXPANDED);
	}

	public final void out(Node node, String text, Visibility visibility) {
		out(node, text, 99, visibility);
	}

	/**
	 * Passes a null node, so the text is delivered with no id or name attached.
	 */
	public final void out(String text) {
		out(null, text, 99,  Visibility.EXPANDED);
	}

	public final void out(Node node, String text, int resultType, Visibility visibility) {
		// With no node there is nothing to label, so only text, result type and visibility are set
		// before delivery.
		if(node==null) {
			OutputText obj = new OutputText(text);
			obj.resultType = resultType;
			obj.visibility = visibility;
			outText(node, obj);
			return;
		}
		OutputText obj = new OutputText(text);
		obj.resultType = resultType;
		obj.visibility = visibility;
		obj.id = node.id;
		// The display name always gets the id appended in parentheses: node 7 named "Join" becomes
		// "Join(7)", and an unnamed node 7 becomes "Error Details(7)".
		obj.name = node.name != null ? node.name : "Error Details";
		obj.name = obj.name + "(" + node.id + ")";
		outText(node, obj);
	}

	/**
	 * Builds a three-row table with one column per schema field: field names, data type strings,
	 * and a third row that stays empty except for vector columns, which show their metadata. For
	 * fields a:int and features:vector, row three is "" and the features metadata string. The node
	 * must be non-null because its id and name are read directly.
	 */
	public final void outSchema(Node node, Dataset<Row> df, String title) {
		StructType schema = df.schema();
		StructField[] fields = schema.fields();
		String data[][] = new String[3][fields.length];
		for (int i = 0; i < fields.length; i++) {
			data[0][i] = fields[i].name();
			data[1][i] = fields[i].dataType().toString();
			data[2][i] = "";
			String s = fields[i].toString();
			// Vector columns are recognised by the field's string form containing "VectorUDT", not
			// by a type comparison.
			if(s.contains("VectorUDT")) {
				s = fields[i].metadata().toString();
				data[2][i] = s;
			}
		}

		OutputTable obj = new OutputTable();
		obj.visibility = Visibility.COLLAPSED;
		obj.id = node.id;
    	obj.name = node.name;
		obj.title = title;
    	obj.cellValues = data;
    	obj.displayDataType = false;
		outTable(node, obj);
	}

	/**
	 * Throwable.toString gives the class name and message only, so no stack trace reaches the
	 * output.
	 */
	public final void outThrowable(Node node, Throwable t) {
		String s = t.toString();
		out(node, s);
	}

	/**
	 * Spark's PipelineModel.toString is sent as text with result type 2.
	 */
	public final void outPipelineModel(Node node, PipelineModel model) {
		String text = model.toString();
		out(node, text, 2);
	}

	/**
	 * Produces a seven-row key/value table. Feature names are joined with a trailing space each,
	 * so {"age","income"} shows as "age income ", and a null array shows an empty string.
	 */
	public final void outLogisticRegressionModel(Node node, String[] colNames, LogisticRegressionModel model) {
		String cols = "";
		if(colNames!=null) {
			for(int i=0; i<colNames.length; i++) {
				cols += colNames[i] + " ";
			}
		}

		String data[][] = new String[7][2];
		data[0][0] = "Feature Columns: ";
		data[0][1] = cols;
		data[1][0] = "Label Column: ";
		data[1][1] = model.getLabelCol();
		data[2][0] = "Intercept: ";
		data[2][1] = String.valueOf(model.intercept());
		data[3][0] = "Coefficients: ";
		data[3][1] = model.coefficients().toString();
		data[4][0] = "Max Iterations: ";
		data[4][1] = String.valueOf(model.getMaxIter());
		data[5][0] = "Regularization Param: ";
		data[5][1] = String.valueOf(model.getRegParam());
		data[6][0] = "Tolerance: ";
		data[6][1] = String.valueOf(model.getTol());


		OutputTable obj = new OutputTable();
		obj.resultType = 2;
		obj.visibility = Visibility.EXPANDED;
		obj.id = node.id;
		obj.name = node.name;
		obj.title = "Logistic Regression Model";
		obj.cellValues = data;
		obj.displayDataType = false;
		outTable(node, obj);
	}


	/**
	 * Unlike the logistic regression table, this one is laid out sideways: labels in row 0 and
	 * values in row 1 across seven columns.
	 */
	public final void outLinearRegressionModel(Node node, LinearRegressionModel model) {
		String data[][] = new String[2][7];
		data[0][0] = "Intercept";
		data[1][0] = "" + model.intercept();
		data[0][1] = "Coefficients";
		data[1][1] = model.coefficients().toString();
		data[0][2] = "Max Iterations";
		data[1][2] = "" + model.getMaxIter();
		data[0][3] = "Regularization Param";
		data[1][3] = "" + model.getRegParam();
		data[0][4] = "Tolerance";
		data[1][4] = "" + model.getTol();


		// Spark's summary() throws when the model has no training summary, for example a model
		// loaded from storage, so this helper needs a freshly fitted model.
		LinearRegressionTrainingSummary trainingSummary = model.summary();
		data[0][5] = "RMSE";
		data[1][5] = "" + trainingSummary.rootMeanSquaredError();
		data[0][6] = "R2";
		data[1][6] = "" + trainingSummary.r2();

		OutputTable obj = new OutputTable();
		obj.resultType = 2;
		obj.visibility = Visibility.EXPANDED;
		obj.id = node.id;
		obj.name = node.name;
		obj.title = "Linear Regression Model";
		obj.cellValues = data;
		obj.displayDataType = false;
		outTable(node, obj);
	}

	/**
	 * Uses the mllib model's toString as the whole text, with result type 2.
	 */
	public final void outRegressionModel(Node node, RegressionModel model) {
		String text = model.toString();
		out(node, text, 2);
	}

	/**
	 * Row 0 holds the feature names, then there is one row per cluster center. The table width
	 * comes from the first center, so three centers of size 2 give a 4x2 grid. colNames must not
	 * be longer than that width, and shorter lists leave trailing header cells null. With no
	 * centers the table is still sent, but with no cell values. Id and name are not set here.
	 */
	public final void outKMeansModel(Node node, String[] colNames, KMeansModel model) {
		Vector[] clusterCenters = model.clusterCenters();
		OutputTable obj = new OutputTable();
		obj.resultType = 2;
		obj.title = "KMeans Model : Cluster Centers";
		if(clusterCenters.length >0) {
			Vector v1 = clusterCenters[0];

			String data[][] = new String[clusterCenters.length+1][v1.size()];
			for(int i=0; i<colNames.length; i++) {
				data[0][i] = colNames[i];
			}

			for(int i=0; i<clusterCenters.length; i++) {
				Vector v = clusterCenters[i];
				double temp[] = v.toArray();
				for(int j=0; j<v.size(); j++) {
					data[i+1][j] = "" + temp[j];
				}
			}
			obj.cellValues = data;
		}
		obj.displayDataType = false;
		outTable(node, obj);
	}

	/**
	 * Same table layout as outKMeansModel, applied to a bisecting k-means model, and it even
	 * carries the same title.
	 */
	public final void outKMeansHierarchicalModel(Node node, String[] colNames, BisectingKMeansModel model) {
		Vector[] clusterCenters = model.clusterCenters();
		OutputTable obj = new OutputTable();
		obj.resultType = 2;
		obj.title = "KMeans Model : Cluster Centers";
		if(clusterCenters.length >0) {
			Vector v1 = clusterCenters[0];

			String data[][] = new String[clusterCenters.length+1][v1.size()];
			for(int i=0; i<colNames.length; i++) {
				data[0][i] = colNames[i];
			}

			for(int i=0; i<clusterCenters.length; i++) {
				Vector v = clusterCenters[i];
				double temp[] = v.toArray();
				for(int j=0; j<v.size(); j++) {
					data[i+1][j] = "" + temp[j];
				}
			}
			obj.cellValues = data;
		}
		obj.displayDataType = false;
		outTable(node, obj);
	}

	/**
	 * The caller supplies the whole grid, header included, and it is forwarded as-is without id or
	 * name.
	 */
	public final void outLdaModel(Node node, String[][] data) {
		OutputTable obj = new OutputTable();
		obj.resultType = 2;
		obj.title = "LDA Model with topics";
		obj.cellValues = data;
		obj.displayDataType = false;
		outTable(node, obj);
	}

	/**
	 * All weights are flattened into one bracketed string by Arrays.toString, for example "[0.1,
	 * -0.3]".
	 */
	public final void outNeuralNetsModel(Node node, MultilayerPerceptronClassificationModel model) {
		Vector v1 = model.weights();
		double[] temp = v1.toArray();
		String str = Arrays.toString(temp);
		out(node, str, 2);
	}

	/**
	 * Sends three outputs in this order: the index-to-column map and the tree debug string, both
	 * collapsed, then the feature importance table.
	 */
	public final void outGBTRegressionModel(Node node, GBTRegressionModel obj, HashMap<Integer,String> inputCols) {
		String temp = inputCols.toString();
		out(node, temp, Visibility.COLLAPSED);

		String temp2 = obj.toDebugString();
		out(node, temp2, Visibility.COLLAPSED);

		Vector featureImportances = obj.featureImportances();
		outputFeatureImportances(node, featureImportances, inputCols);
	}

	/**
	 * Same three-step output as the GBT regression helper, applied to a classification model.
	 */
	public final void outGBTClassificationModel(Node node, GBTClassificationModel obj, HashMap<Integer,String> inputCols) {
		String temp = inputCols.toString();
		out(node, temp, Visibility.COLLAPSED);

		String temp2 = obj.toDebugString();
		out(node, temp2, Visibility.COLLAPSED);

		Vector featureImportances = obj.featureImportances();
		outputFeatureImportances(node, featureImportances, inputCols);
	}

	/**
	 * Random forest helpers send only the importance table, with no map or debug text.
	 */
	public final void outRandomForestRegressionModel(Node node, RandomForestRegressionModel obj, HashMap<Integer,String> inputCols) {
		Vector featureImportances = obj.featureImportances();
		outputFeatureImportances(node, featureImportances, inputCols);
	}

	public final void outRandomForestClassificationModel(Node node, RandomForestClassificationModel obj, HashMap<Integer, String> inputCols) {
		Vector featureImportances = obj.featureImportances();
		outputFeatureImportances(node, featureImportances, inputCols);
	}

	/**
	 * Row i+1 pairs the column name stored under index i in inputCols with importance × 100. An
	 * importance of 0.25 shows as "25.0", and an index missing from the map leaves a null name
	 * cell.
	 */
	private void outputFeatureImportances(Node node, Vector featureImportances, HashMap<Integer, String> inputCols) {
		double[] temp = featureImportances.toArray();
		String[][] data = new String[temp.length+1][2];
		data[0][0] = "Feature";
		data[0][1] = "Importance %";
		for(int i=0; i<temp.length; i++) {
			for(int j=0; j<2; j++) {
				if(j==0) {
					data[i+1][j] = inputCols.get(i);
				}
				if(j==1) {
					data[i+1][j] = String.valueOf(temp[i] * 100);
				}
			}
		}

		OutputTable obj = new OutputTable();
		obj.resultType = 3;
		obj.id = node.id;
		obj.name = node.name;
		obj.title = "Feature Importance";
		obj.cellValues = data;
		obj.displayDataType = false;
		outTable(node, obj);
	}

	/**
	 * A single-column table with one row per itemset, rendered by FreqItemset.toString. There is
	 * no header row, and id and name are not set.
	 */
	public final void outFreqItemset(Node node, List<FPGrowth.FreqItemset<String>> model) {
		OutputTable obj = new OutputTable();
		obj.resultType = 3;
		obj.title = "Frequent Item Set";
		String cellValues[][] = new String[model.size()][1];
		int j = 0;
		for(FPGrowth.FreqItemset<String> itemSet : model) {
			cellValues[j][0] = itemSet.toString();
			j++;
		}
		obj.cellValues = cellValues;
		obj.displayDataType = false;
		outTable(node, obj);
	}

	public final void outMatrix(Node node, Matrix m) {
		String text = m.toString();
		out(node, text);
	}

	public final void outRows(Node node, Row []rows) {
		// Null or empty input sends nothing.
		if(rows == null || rows.length == 0) return;

		int noOfRows = rows.length;
		// The column count comes from the first row. Null cells become empty strings, and no
		// header row is added.
		int noOfColumns = rows[0].length();
		String[][] cellValues = new String[noOfRows][noOfColumns];
		for (int i = 0; i < noOfRows; i++) {
			Row row = rows[i];
			for (int j = 0; j < noOfColumns; j++) {
				if (row.get(j) == null) {
					cellValues[i][j] = "";
				} else {
					cellValues[i][j] = row.get(j).toString();
				}
			}
		}
		OutputTable obj = new OutputTable();
		obj.resultType = 3;
		obj.id = node.id;
		obj.name = node.name;
		obj.title = "Row Values";
		obj.cellValues = cellValues;
		obj.displayDataType = false;
		outTable(node, obj);
	}


	/**
	 * Works like outputFeatureImportances, but labels each feature by its index number and uses
	 * result type 2. The model must be one of the two random forest types for the importance
	 * vector to be set.
	 */
	public final void outRandomForestNotUsed(Node node, Model model)
	{
		Vector featureImportances = null;
		if(model instanceof RandomForestClassificationModel) {
			RandomForestClassificationModel obj = (RandomForestClassificationModel)model;
			featureImportances = obj.featureImportances();
		}

		if(model instanceof RandomForestRegressionModel)
		{
			RandomForestRegressionModel obj = (RandomForestRegressionModel)model;
			featureImportances = obj.featureImportances();
		}

		double[] temp = featureImportances.toArray();
		String[][] data = new String[temp.length+1][2];
		data[0][0] = "Feature";
		data[0][1] = "Importance %";
		for(int i=0; i<temp.length; i++) {
			for(int j=0; j<2; j++) {
				if(j==0) {
					data[i+1][j] = String.valueOf(i);
				}
				if(j==1) {
					data[i+1][j] = String.valueOf(temp[i] * 100);
				}
			}
		}

		OutputTable obj = new OutputTable();
		obj.resultType = 2;
		obj.id = node.id;
		obj.name = node.name;
		obj.title = "Feature Importance";
		obj.cellValues = data;
		obj.displayDataType = false;
		outTable(node, obj);
	}

	/**
	 * Builds a grid with "Summary" in the corner, lowercased column names across the top and
	 * lowercased statistic names down the side. Lookups use the original case. For columns
	 * {"Age"}, statistics {"mean","max"} and {"Age":{"mean":30,"max":60}}, the rows are [Summary,
	 * age], [mean, 30], [max, 60]. Every column and statistic must map to a non-null value because
	 * toString is called on each. A blank title falls back to "Summary".
	 */
	public final void summary(Node node, String title, Map<String, Map<String, Object>> columns_summary, String[] columns,String[] summary) {
		int noOfRows = summary.length + 1;
		int noOfColumns = columns.length + 1;
		String[][] cellValues = new String[noOfRows][noOfColumns];
		cellValues[0][0] = "Summary";
		for(int j=0; j<noOfColumns-1; j++) {
			cellValues[0][j+1] = columns[j].toLowerCase();
		}
		for(int i=0; i<noOfRows-1; i++) {
			cellValues[i+1][0] = summary[i].toLowerCase();
		}
		for(int j=0; j<noOfColumns-1; j++) {
			String colName = columns[j];
			Map<String, Object> sum = columns_summary.get(colName);
			for(int i=0; i<noOfRows-1; i++) {
				Object result = sum.get(summary[i]);
				cellValues[i+1][j+1] = result.toString();
			}
		}

		OutputTable obj = new OutputTable();
		obj.resultType = 3;
		obj.id = node.id;
		obj.name = node.name;
		obj.title = "Summary";
		if(title!=null && title.trim().length()>0) {
			obj.title = title.trim();
		}
		obj.cellValues = cellValues;
		obj.displayDataType = false;
		outTable(node, obj);
	}

	/**
	 * Rows are ordered by descending count through sortByValue, so record values must be Long. The
	 * output's name is outputTitle rather than the node name, and tabId is passed along on the
	 * table.
	 */
	public final void barChartCal(Node node, String tabId, String columnName, Map<String, Object> record,String outputTitle, String title) {
		int noOfRows = record.size() + 1;
		int noOfColumns = 2;
		String[][] cellValues = new String[noOfRows][noOfColumns];
		cellValues[0][0] =  columnName.toLowerCase();
		cellValues[0][1] = "count";
		Map<String, Object> temp = sortByValue(record);
		int i = 1;
		for (String phase : temp.keySet()) {
			cellValues[i][0] = phase;
			cellValues[i][1] = (temp.get(phase).toString());
			i++;
		}
		OutputTable obj = new OutputTable();
		obj.resultType = 3;
		obj.id = node.id;
		obj.name = outputTitle;
		obj.tabId = tabId;
		obj.title = title;
		obj.cellValues = cellValues;
		obj.displayDataType = false;
		outTable(node, obj);
	}

	/**
	 * No sorting is applied, so rows follow the record map's iteration order. Pass an ordered map
	 * to control the bin order. With label "Age", min 1 and max 90, the title ends "of age, min
	 * value is: 1 & max value is: 90".
	 */
	public final void histogramCal(Node node, String label, Object min, Object max, Map<String, Object> record) {
		int noOfRows = record.size() + 1;
		int noOfColumns = 2;
		String[][] cellValues = new String[noOfRows][noOfColumns];
		cellValues[0][0] =  label.toLowerCase() + "_range";
		cellValues[0][1] = "count";
		int i = 1;
		for (String phase : record.keySet()) {
			cellValues[i][0] = phase;
			cellValues[i][1] = (record.get(phase).toString());
			i++;
		}
		OutputTable obj = new OutputTable();
		obj.resultType = 3;
		obj.id = node.id;
		obj.name = node.name;
		obj.title = "Distribution of continuous values of "+ label.toLowerCase() +", min value is: " + min.toString() + " & max value is: " + max.toString();
		obj.cellValues = cellValues;
		obj.displayDataType = false;
		outTable(node, obj);
	}

	/**
	 * Turns the index-to-label map into category/index rows: key 0.0 with value "red" becomes the
	 * row [red, 0.0]. Rows follow the map's iteration order.
	 */
	public final void outStringIndexer(Node node, String inputCol, Map<Double, String> record) {
		int noOfRows = record.size() + 1;
		int noOfColumns = 2;
		String[][] cellValues = new String[noOfRows][noOfColumns];
		cellValues[0][0] =  inputCol.toLowerCase() + "_category";
		cellValues[0][1] = inputCol.toLowerCase() + "_categoryIndex";
		int i = 1;
		for (Double phase : record.keySet()) {
			cellValues[i][0] = record.get(phase);
			cellValues[i][1] = (phase.toString());
			i++;
		}
		OutputTable obj = new OutputTable();
		obj.resultType = 3;
		obj.id = node.id;
		obj.name = node.name;
		obj.title = "StringIndexer encodes a string column of labels to a column of label indices.";
		obj.cellValues = cellValues;
		obj.displayDataType = false;
		outTable(node, obj);
	}

	/**
	 * Each row must have at least three non-null fields, read in the order target, predicted
	 * label, count.
	 */
	public final void confusionMatrix(Node node, Row []rows) {
		int noOfRows = rows.length + 1;
		int noOfColumns = 3;
		String[][] cellValues = new String[noOfRows][noOfColumns];
		cellValues[0][0] =  "Target";
		cellValues[0][1] = "PredictedLabel";
		cellValues[0][2] = "Count";
		int i = 1;
		for (Row row : rows) {
			cellValues[i][0] = row.get(0).toString();
			cellValues[i][1] = row.get(1).toString();
			cellValues[i][2] = row.get(2).toString();
			i++;
		}
		OutputTable obj = new OutputTable();
		obj.resultType = 3;
		obj.id = node.id;
		obj.name = node.name;
		obj.title = "Confusion Matrix";
		obj.cellValues = cellValues;
		obj.displayDataType = false;
		outTable(node, obj);
	}

	/**
	 * Rows are separated by '|' and fields by ','. "model,auc|gbt,0.91|rf,0.88" becomes a 3x2 grid
	 * with the first row as the header. The width is taken from the first row, so later rows with
	 * fewer fields leave null cells. String.split drops trailing empty strings, so a trailing '|'
	 * adds no row.
	 */
	public final void leaderBoard(Node node, String leaderBoard) {
		String[] rows = leaderBoard.split("\\|");
		int noOfColumns = rows[0].split(",").length;
		int noOfRows = rows.length;
		String[][] cellValues = new String[noOfRows][noOfColumns];
		for(int i=0; i<noOfRows; i++) {
			String[] cols = rows[i].split(",");
			for(int j=0; j<cols.length; j++) {
				cellValues[i][j] = cols[j];
			}
		}
		OutputTable obj = new OutputTable();
		obj.resultType = 3;
		obj.id = node.id;
		obj.name = node.name;
		obj.title = "LeaderBoard";
		obj.cellValues = cellValues;
		obj.displayDataType = false;
		outTable(node, obj);
	}



	/**
	 * Same table as the three-argument overload, except the caller supplies the three header
	 * labels.
	 */
	public final void confusionMatrix(Node node, Row []rows,String confusionMatrixTargetLegend,
			String confusionMatrixPredictedLabelLegend, String confusionMatrixCountLegend) {
		int noOfRows = rows.length + 1;
		int noOfColumns = 3;
		String[][] cellValues = new String[noOfRows][noOfColumns];
		cellValues[0][0] =  confusionMatrixTargetLegend;
		cellValues[0][1] = confusionMatrixPredictedLabelLegend;
		cellValues[0][2] = confusionMatrixCountLegend;
		int i = 1;
		for (Row row : rows) {
			cellValues[i][0] = row.get(0).toString();
			cellValues[i][1] = row.get(1).toString();
			cellValues[i][2] = row.get(2).toString();
			i++;
		}
		OutputTable obj = new OutputTable();
		obj.resultType = 3;
		obj.id = node.id;
		obj.name = node.name;
		obj.title = "Confusion Matrix";
		obj.cellValues = cellValues;
		obj.displayDataType = false;
		outTable(node, obj);
	}




	/**
	 * colnames labels both the rows and the columns, so it needs at least as many entries as the
	 * larger matrix dimension.
	 */
	public final void correlationTable(Node node, String tabId, Matrix correlMatrix, String[] colnames)
	{
		int noOfColumns = correlMatrix.numCols() + 1;
		int noOfRows = correlMatrix.numRows() + 1;
		String[][] cellValues = new String[noOfRows][noOfColumns];
		cellValues[0][0] =  "";

		for(int i=1;i<noOfRows;i++){
			cellValues[i][0] =  colnames[i-1];
		}

		for(int i=1;i<noOfColumns;i++){
			cellValues[0][i] = colnames[i-1];
		}

		for (int i = 0; i < correlMatrix.numRows(); i++) {
			for (int j = 0; j < correlMatrix.numCols(); j++) {
				// Each value is rounded to two decimals in the default locale, so 0.8765 becomes
				// "0.88".
				cellValues[i + 1][j + 1] = String.format("%.2f", correlMatrix.apply(i, j));
			}
		}
		OutputTable obj = new OutputTable();
		obj.resultType = 3;
		obj.id = node.id;
		obj.name = node.name;
		obj.title = "Correlation Table";
		obj.cellValues = cellValues;
		obj.tabId = tabId;
		obj.displayDataType = false;
		outTable(node, obj);
	}

	/**
	 * Only the first n_future entries are shown, so forecast must hold at least that many.
	 * n_future of 0 yields the header alone.
	 */
	public final void forecastTable(Node node, String[] forecast, int n_future) {
		int noOfRows = n_future + 1;
		int noOfColumns = 1;
		String[][] cellValues = new String[noOfRows][noOfColumns];
		cellValues[0][0] =  "Forecast";

		for(int i=1;i<n_future+1;i++) {
			cellValues[i][0] = forecast[i - 1].toString();
		}

		OutputTable obj = new OutputTable();
		obj.resultType = 3;
		obj.id = node.id;
		obj.name = node.name;
		obj.title = "Forecast";
		obj.cellValues = cellValues;
		obj.displayDataType = false;
		outTable(node, obj);
	}




	/**
	 * The three arrays are read in parallel, indexed by thres, so tpr and fpr must be at least as
	 * long as thres.
	 */
	public final void rocTable(Node node, String[] thres, String[] tpr, String[] fpr) {

		int noOfRows = thres.length + 1;
		int noOfColumns = 3;
		String[][] cellValues = new String[noOfRows][noOfColumns];
		cellValues[0][0] =  "Threshould";
		cellValues[0][1] = "TPR";
		cellValues[0][2] = "FPR";

		for(int i=1;i<thres.length+1;i++) {
			cellValues[i][0] = thres[i - 1];
			cellValues[i][1] = tpr[i - 1];
			cellValues[i][2] = fpr[i - 1];
		}

		OutputTable obj = new OutputTable();
		obj.resultType = 3;
		obj.id = node.id;
		obj.name = node.name;
		obj.title = "ROC";
		obj.cellValues = cellValues;
		obj.displayDataType = false;
		outTable(node, obj);
	}

	/**
	 * The result is a LinkedHashMap typed as HashMap, so its ordering survives only while callers
	 * keep iterating that same map. Collections.sort is stable, so equal counts keep the input
	 * order: {a=2, b=5, c=2} becomes b, a, c.
	 */
	public static HashMap<String, Object> sortByValue(Map<String, Object> unsortMap) {

        // 1. Convert Map to List of Map
        List<Map.Entry<String, Object>> list =
                new LinkedList<Map.Entry<String, Object>>(unsortMap.entrySet());

        // 2. Sort list by value, descending; values are expected to be Long counts
        Collections.sort(list, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> o1,
                               Map.Entry<String, Object> o2) {
                return ((Long) o2.getValue()).compareTo((Long) o1.getValue());

            }

        });

        // 3. Loop the sorted list and put it into a new insertion order Map LinkedHashMap
        HashMap<String, Object> temp = new LinkedHashMap<String, Object>();
        // Insertion into the LinkedHashMap fixes the sorted order for later iteration.
        for (Map.Entry<String, Object> entry : list) {
            temp.put(entry.getKey(), entry.getValue());
        }
        return temp;
    }

	/**
	 * Not final, so a subclass may replace it. Row 0 holds the schema field names and row 1 their
	 * type strings, and the data starts at row 2. The column count comes from the first row, and
	 * the schema must not have more fields than that. Null or empty input sends nothing.
	 */
	public void printDataFrame(Node node, Row []rows, StructType schema, String tabName) {

		if(rows == null || rows.length == 0) return;

		int noOfRows = rows.length;
		int noOfColumns = rows[0].length();
		String[][] cellValues = new String[noOfRows+2][noOfColumns];

		StructField[] fields = schema.fields();
		for(int i=0; i<fields.length; i++) {
			cellValues[0][i] = fields[i].name();
			cellValues[1][i] = fields[i].dataType().toString();
		}

		for (int i = 0; i < noOfRows; i++) {
			Row row = rows[i];
			for (int j = 0; j < noOfColumns; j++) {
				// Null cells become empty strings so the grid never carries null for a present
				// row.
				if (row.get(j) == null) {
					cellValues[i+2][j] = "";
				} else {
					cellValues[i+2][j] = row.get(j).toString();
				}
			}
		}
		OutputTable obj = new OutputTable();
		obj.id = node.id;
		obj.name = node.name;
		obj.title = tabName;
		obj.cellValues = cellValues;
		obj.resultType = 3;
		outTable(node, obj);
	}
}
