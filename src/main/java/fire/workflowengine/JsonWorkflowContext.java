/*
 * Turns each workflow output object into JSON and hands it to sendMessage, which writes the text
 * to the SLF4J logger at info level; every overridden out method takes that one path. Many methods
 * first set the object's resultType field to 3, so that value is in the serialized text and stays
 * on the caller's object afterwards. Others, such as text, header, success, warning, table and
 * model outputs, serialize the object as given. For log lines, outLog builds the output object
 * itself from plain values instead of receiving one.
 */
package fire.workflowengine;

import fire.output.CreateDataset;
import fire.output.DataDriftMetricsOutput;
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
import fire.output.OutputLogLine;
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

import java.io.Serializable;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements Serializable with a fixed serialVersionUID; the logger is static, so it is not
 * written out with an instance.
 */
public class JsonWorkflowContext extends WorkflowContext implements Serializable {

	private static final Logger logger = LoggerFactory.getLogger(JsonWorkflowContext.class);

	private static final long serialVersionUID = 1L;

	public LinkedList<String> result = new LinkedList<String>();

	/**
	 * Single delivery point for every out method below: the JSON is logged at info level and the
	 * constant "success" is returned in all cases, so a caller learns nothing from the return
	 * value. A subclass overriding this one method redirects every kind of output at once.
	 */
	public String sendMessage(String s) {
		logger.info(s);
		return "success";
	}

	@Override
	public void outText(Node node, OutputText txt) {
		sendMessage(txt.toJSON());
	}

	@Override
	public void outExecuteWorkflow(Node node, OutputExecuteWorkflow exec) {
		sendMessage(exec.toJSON());
	}

	@Override
	public void outGraph(Node node, OutputGraph graph) {
		// resultType is set on the caller's own object before toJSON, so the value appears in the
		// JSON and remains on the object after the call; each graph overload below repeats this
		// step.
		graph.resultType = 3;
		String jsonText = graph.toJSON();
		sendMessage(jsonText);
	}

	@Override
	public void outGraph(Node node, OutputHierarchyGraph graph) {
		graph.resultType = 3;
		String jsonText = graph.toJSON();
		sendMessage(jsonText);
	}

	@Override
	public void outGraph(Node node, OutputBarGroupChart barChartObj) {
		barChartObj.resultType = 3;
		String jsonText = barChartObj.toJSON();
		sendMessage(jsonText);
	}

	@Override
	public void outGraph(Node node, OutputPieChart pieChartObj) {
		pieChartObj.resultType = 3;
		String jsonText = pieChartObj.toJSON();
		sendMessage(jsonText);
	}

	@Override
	public void outGraph(Node node, OutputScatterClusterChart scatterplotObj) {
		scatterplotObj.resultType = 3;
		String jsonText = scatterplotObj.toJSON();
		sendMessage(jsonText);

	}

	@Override
	public void outGraph(Node node, OutputRocCurve rocGraph) {
		rocGraph.resultType = 3;
		String jsonText = rocGraph.toJSON();
		sendMessage(jsonText);

	}

	@Override
	public void outGraph(Node node, OutputConfusionMatrixChart confusionMatrixChart) {
		confusionMatrixChart.resultType = 3;
		String jsonText = confusionMatrixChart.toJSON();
		sendMessage(jsonText);

	}

	@Override
	public void outGraphValues(Node node, OutputGraphValues graphValue) {
		graphValue.resultType = 3;
		String jsonText = graphValue.toJSON();
		sendMessage(jsonText);
	}

	@Override
	public void outRegionGeoGraph(Node node, OutputRegionGeoGraph geoGraph) {
		geoGraph.resultType = 3;
		String jsonText = geoGraph.toJSON();
		sendMessage(jsonText);
	}

	@Override
	public void outHeader(Node node, OutputHeader header) {
		// Unlike the graph outputs, header, success and status objects are serialized without
		// touching resultType, so they keep whatever value they already hold.
		sendMessage(header.toJSON());
	}

	@Override
	public void outSuccess(Node node, OutputSuccess success) {
		sendMessage(success.toJSON());
	}
	
	@Override
	public void outNodeStatus(OutputNodeStatus status) {
		sendMessage(status.toJSON());
	}

	@Override
	public void outLog(int nodeId, String nodeName, String level, String source, String message) {
		// Only node id, name, level and message go through the constructor; source is assigned
		// afterwards, and a null source becomes an empty string, so the field never holds null
		// when toJSON runs. NodeLogAppender's sender thread calls this method with the short
		// logger name as source, or "fire" for its cap warning.
		OutputLogLine line = new OutputLogLine(nodeId, nodeName, level, message);
		line.source = source == null ? "" : source;
		sendMessage(line.toJSON());
	}
	@Override
	public void outMetrics(Node node, OutputMetrics metrics) {
		sendMessage(metrics.toJSON());
	}

	@Override
	public void outFailure(Node node, OutputFailure failure) {
		// Failures get resultType 3, while warnings in outWarning below are serialized unchanged.
		failure.resultType = 3;
		sendMessage(failure.toJSON());
	}

	@Override
	public void outWarning(Node node, OutputWarning warning) {
		sendMessage(warning.toJSON());
	}

	@Override
	public void outTable(Node node, OutputTable table) {
		sendMessage(table.toJSON());
	}

	@Override
	public void outHeatmap(Node node, OutputHeatmap table) {
		// Heatmaps are tagged with resultType 3, whereas plain tables in outTable above are not.
		table.resultType = 3;
		sendMessage(table.toJSON());
	}

	@Override
	public void outForest(Node node, OutputForest trees) {
		sendMessage(trees.toJSON());
	}

	@Override
	public void outModel(Node node, OutputModel modelPMML) {
		sendMessage(modelPMML.toJSON());
	}

	@Override
	public void outModelEvaluation(Node node, OutputModelEvaluation metricsDoubleEval) {
		sendMessage(metricsDoubleEval.toJSON());
	}

	@Override
	public void outDataDriftMetrics(Node node, DataDriftMetricsOutput driftMetrics) {
		sendMessage(driftMetrics.toJSON());
	}

	@Override
	public void outDataSummary(Node node, OutputDataSummary dataSummary) {
		sendMessage(dataSummary.toJSON());
	}

	@Override
	public void outCorrelation(Node node, OutputCorrelation correl) {
		sendMessage(correl.toJSON());
	}

	@Override
	public void outDataValidation(Node node, OutputDataValidation dataValidation) {
		sendMessage(dataValidation.toJSON());
	}

	@Override
	public void outModelSave(Node node, OutputModelSave modelSave) {
		sendMessage(modelSave.toJSON());
	}

	@Override
	public void outputSubPlots(Node node, OutputSubPlots subPlots) {
		subPlots.resultType = 3;
		String jsonText = subPlots.toJSON();
		sendMessage(jsonText);
	}

	@Override
	public void outputGauge(Node node, OutputGauge gaugeChart) {
		gaugeChart.resultType = 3;
		sendMessage(gaugeChart.toJSON());
	}

	@Override
	public void outputBubbleChart(Node node, OutputBubbleChart bubbleChart) {
		bubbleChart.resultType = 3;
		sendMessage(bubbleChart.toJSON());
	}

	@Override
	public void outputHtml(Node node, OutputHtml html) {
		html.resultType = 3;
		sendMessage(html.toJSON());
	}

	@Override
	public void OutputWordCloud(Node node, OutputWordCloud outputCloudChart) {
		outputCloudChart.resultType = 3;
		sendMessage(outputCloudChart.toJSON());
	}

	@Override
	public void outputLeaderboard(Node node, OutputLeaderBoard leaderBoard) {
		leaderBoard.resultType = 3;
		sendMessage(leaderBoard.toJSON());
	}

	@Override
	public void outputDataQuality(Node node, OutputDataQuality composite) {
		composite.resultType = 3;
		sendMessage(composite.toJSON());
	}

	@Override
	public void outputFlagOutlier(Node node, OutputFlagOutlier dataset) {
		dataset.resultType = 3;
		sendMessage(dataset.toJSON());
	}

	@Override
	public void outputDataQualityRecommendations(Node node, OutputDataQualityRecommendations dataQualityChart) {
		dataQualityChart.resultType = 3;
		sendMessage(dataQualityChart.toJSON());
	}

	@Override
	public void outputDataQualitySummary(Node node, OutputDataQualitySummary dataQualityChart) {
		dataQualityChart.resultType = 3;
		sendMessage(dataQualityChart.toJSON());
	}

	@Override
	public void createDataset(Node node, CreateDataset dataset) {
		// Nothing is created here: the dataset object is only tagged and serialized like the chart
		// outputs.
		dataset.resultType = 3;
		sendMessage(dataset.toJSON());
	}

	@Override
	public void outputPredictionOverTime(Node node, OutputPredictionOverTime composite) {
		composite.resultType = 3;
		sendMessage(composite.toJSON());
	}

	@Override
	public void outputCount(Node node, OutputCount count) {
		count.resultType = 3;
		sendMessage(count.toJSON());
	}

	@Override
	public void outputDataPreview(Node node, OutputDataPreview datapreview) {
		datapreview.resultType = 3;
		sendMessage(datapreview.toJSON());
	}

	@Override
	public void outputTableWithHighlight(Node node, OutputTableWithHighlight tableWithHighlight) {
		tableWithHighlight.resultType = 3;
		sendMessage(tableWithHighlight.toJSON());
	}

	@Override
	public void outputPipelineParameters(Node node, OutputPipelineParameters pipelineParameters) {
		// Same tag-then-serialize step as the other output methods.
		pipelineParameters.resultType = 3;
		sendMessage(pipelineParameters.toJSON());
	}
}
