/*
 * Implements the workflow context's output callbacks by writing results to the logger and standard
 * output instead of sending them elsewhere. Simple results are logged as one line. When a node is
 * given, the line is prefixed with the node id and name; when the node is null, the result is
 * logged bare. Chart-like results are first appended to the inherited arr list, then turned into
 * JSON and handed to the inherited out method along with the node. Tables and heatmaps send their
 * title through out and then print their cells directly. Exceptions from JSON conversion or out
 * are caught in those paths and printed, so the method returns normally.
 */
package fire.workflowengine;

import fire.output.CreateDataset;
import fire.output.DataDriftMetricsOutput;
import fire.output.HeatMapItem;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializable so the context can be shipped with the workflow; the static logger is not part of
 * the serialized state and is obtained again when the class loads in each JVM.
 */
public class ConsoleWorkflowContext extends WorkflowContext implements Serializable{
    private static final Logger logger = LoggerFactory.getLogger(ConsoleWorkflowContext.class);
    private static final long serialVersionUID = 1L;

    /**
     * A non-null node gives a line with the id, node name, output name and text, e.g. node 3 named
     * Read with output msg and text done logs "str:--------> 3 : Read : msg : done". A null node
     * logs only the text and drops the output name.
     */
    @Override
    public void outText(Node node, OutputText outputText){
    	if (node != null)
        logger.info("str:--------> " +node.id + " : " + node.name + " : " + outputText.name + " : " + outputText.text);
        else {
        	logger.info("str:--------> " + outputText.text);
        }
    }


    /**
     * Same layout as outText, but when a node is present the workflow UUID is appended as a fifth
     * field. Without a node only the text is logged, so the UUID does not appear.
     */
    @Override
    public void outExecuteWorkflow(Node node, OutputExecuteWorkflow outputExecuteWorkflow){
        if (node != null)
            logger.info("str:--------> " +node.id + " : " + node.name + " : " + outputExecuteWorkflow.name + " : " + outputExecuteWorkflow.text + " : " +outputExecuteWorkflow.workflowUuid);
        else {
            logger.info("str:--------> " + outputExecuteWorkflow.text);
        }
    }

    /**
     * The graph is added to arr before serialization, so it stays recorded even when
     * Serializer.tojson or out throws. The exception is only printed to standard error, and the
     * caller sees no failure.
     */
    @Override
    public void outGraph(Node node, OutputGraph g) {
        arr.add(g);
        String json;
        try {
            json = Serializer.tojson(g);
            this.out(node, json);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Follows the same steps as outGraph for graph values: record in arr, serialize, pass to out.
     */
    @Override
    public void outGraphValues(Node node, OutputGraphValues g) {
        arr.add(g);
        String json;
        try {
            json = Serializer.tojson(g);
            this.out(node, json);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The outGraph overloads are chosen at compile time by the declared type of the argument. Each
     * one below repeats the steps of record in arr, Serializer.tojson, then out.
     */
    @Override
    public void outGraph(Node node, OutputHierarchyGraph g) {
        arr.add(g);
        String json;
        try {
            json = Serializer.tojson(g);
            this.out(node, json);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void outGraph(Node node, OutputPieChart g) {
        arr.add(g);
        String json;
        try {
            json = Serializer.tojson(g);
            this.out(node, json);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void outGraph(Node node, OutputBarGroupChart g) {
        arr.add(g);
        String json;
        try {
            json = Serializer.tojson(g);
            this.out(node, json);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void outGraph(Node node, OutputScatterClusterChart g) {
        arr.add(g);
        String json;
        try {
            json = Serializer.tojson(g);
            this.out(node, json);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void outGraph(Node node, OutputRocCurve g) {
        arr.add(g);
        String json;
        try {
            json = Serializer.tojson(g);
            this.out(node, json);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void outGraph(Node node, OutputConfusionMatrixChart g) {
        arr.add(g);
        String json;
        try {
            json = Serializer.tojson(g);
            this.out(node, json);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike the graph methods above, a failure here is reported through logger.error with the
     * stack trace rather than printed to standard error.
     */
    @Override
    public void outRegionGeoGraph(Node node, OutputRegionGeoGraph g) {
        arr.add(g);
        String json;
        try {
            json = Serializer.tojson(g);
            this.out(node, json);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

    }

    /**
     * Header lines carry no "str:" prefix, which sets them apart from outText lines in the log.
     */
    @Override
    public void outHeader(Node node, OutputHeader outputHeader){
        if (node == null) {
            logger.info(outputHeader.text);
            return;
        }
        logger.info(node.id + " : " + node.name + " : " + outputHeader.text);
    }

    /**
     * The title goes through out first, then the table is recorded in arr, and then each row is
     * printed straight to standard output rather than to the logger. Each cell is followed by a
     * space and each row by a newline, so cellValues {{1,2},{3}} prints "1 2 " and then "3 ". Rows
     * may differ in length because the inner loop reads each row's own length; cellValues and
     * every row must be non-null.
     */
    @Override
    public void outTable(Node node, OutputTable t)
    {

        this.out(node, t.title);
        arr.add(t);
        for (int i = 0; i < t.cellValues.length; i++) {
            for (int j = 0; j < t.cellValues[i].length; j++) {
                System.out.print(t.cellValues[i][j] + " ");
            }
            System.out.print("\n");
        }
    }

    @Override
    public void outHeatmap(Node node, OutputHeatmap heatmap)
    {
        // The title is sent through out and the heatmap is recorded in arr before the items are
        // logged. Items are logged one per line as axis1, axis2 and value. An empty values list
        // logs nothing beyond the title.
        this.out(node, heatmap.title);
        arr.add(heatmap);

        for (int i = 0; i < heatmap.values.size(); i++) {
            HeatMapItem item = heatmap.values.get(i);
            logger.info(item.axis1 + " " + item.axis2 + " " + item.value);
        }
    }

    /**
     * Unlike graphs and tables, the forest is not recorded in arr; only its JSON is passed to out,
     * and nothing here catches an exception from toJSON.
     */
    @Override
    public void outForest(Node node, OutputForest forest)
    {
        this.out(node, forest.toJSON());
    }

    /**
     * A null node logs the text alone; otherwise the text is prefixed with the node id and name.
     * Most of the methods that follow repeat this null check with the same prefix.
     */
    @Override
    public void outSuccess(Node node, OutputSuccess outputSuccess) {
		if (node == null) {
			logger.info(outputSuccess.text);
			return;
		}
		logger.info(node.id + " : " + node.name + " : " + outputSuccess.text);
	}

	/**
	 * With a node, toJSON is computed twice: once for a labelled print to standard output and once
	 * for the log line. Without a node, only the log line is written.
	 */
	@Override
	public void outMetrics(Node node, OutputMetrics outputMetrics){
		if (node == null) {
			logger.info(outputMetrics.toJSON());
			return;
		}
		System.out.println("outputMetrics.toJSON()"+outputMetrics.toJSON());
		logger.info(node.id + " : " + node.name + " : " + outputMetrics.toJSON());
	}

	/**
	 * Failures are logged at info level, the same as successes, so an error-level log filter does
	 * not show them.
	 */
	@Override
	public void outFailure(Node node, OutputFailure outputFailure) {
		if (node == null) {
			logger.info(outputFailure.text);
			return;
		}
		logger.info(node.id + " : " + node.name + " : " + outputFailure.text);
	}
	
	@Override
	public void outWarning(Node node, OutputWarning outputWarning) {
		if (node == null) {
			logger.info(outputWarning.text);
			return;
		}
		logger.info(node.id + " : " + node.name + " : " + outputWarning.text);
	}
	
	/**
	 * From here on, the logged body is the object's toJSON instead of a text field.
	 */
	@Override
	public void outModel(Node node, OutputModel outputModel) {
		if (node == null) {
			logger.info(outputModel.toJSON());
			return;
		}
		logger.info(node.id + " : " + node.name + " : " + outputModel.toJSON());
	}
	
	@Override
	public void outModelEvaluation(Node node, OutputModelEvaluation outputModelEvaluation) {
		if (node == null) {
			logger.info(outputModelEvaluation.toJSON());
			return;
		}
		logger.info(node.id + " : " + node.name + " : " + outputModelEvaluation.toJSON());
	}
	
	@Override
	public void outDataDriftMetrics(Node node, DataDriftMetricsOutput dataDriftMetricsOutput) {
		if(node == null) {
			logger.info(dataDriftMetricsOutput.toJSON());
			return;
		}
		logger.info(node.id + " : " + node.name + " : " + dataDriftMetricsOutput.toJSON());
	}

    @Override
    public void outDataSummary(Node node, OutputDataSummary outputDataSummary) {
        if (node == null) {
            logger.info(outputDataSummary.toJSON());
            return;
        }
        logger.info(node.id + " : " + node.name + " : " + outputDataSummary.toJSON());
    }

    @Override
    public void outCorrelation(Node node, OutputCorrelation outputCorrelation) {
        if (node == null) {
            logger.info(outputCorrelation.toJSON());
            return;
        }
        logger.info(node.id + " : " + node.name + " : " + outputCorrelation.toJSON());
    }

    @Override
    public void outDataValidation(Node node, OutputDataValidation outputDataValidation) {
        if (node == null) {
            logger.info(outputDataValidation.toJSON());
            return;
        }
        logger.info(node.id + " : " + node.name + " : " + outputDataValidation.toJSON());
    }

    @Override
    public void outModelSave(Node node, OutputModelSave outputModelSave) {
        if (node == null) {
            logger.info(outputModelSave.toJSON());
            return;
        }
        logger.info(node.id + " : " + node.name + " : " + outputModelSave.toJSON());
    }

    /**
     * Sub-plots are recorded in arr and serialized by their own toJSON rather than
     * Serializer.tojson. As in outGraph, exceptions are printed and not rethrown.
     */
    @Override
	public void outputSubPlots(Node node, OutputSubPlots g) {
        arr.add(g);
        try {
        	String json = g.toJSON();
        	this.out(node, json);
			
		} catch (Exception e) {
            e.printStackTrace();
        }
		
	}

	@Override
	public void outputGauge(Node node, OutputGauge outputGauge) {
		if (node == null) {
			logger.info(outputGauge.toJSON());
			return;
		}
		logger.info(node.id + " : " + node.name + " : " + outputGauge.toJSON());
	}

	@Override
	public void outputBubbleChart(Node node, OutputBubbleChart outputBubbleChart) {
		if (node == null) {
			logger.info(outputBubbleChart.toJSON());
			return;
		}
		logger.info(node.id + " : " + node.name + " : " + outputBubbleChart.toJSON());
	}
	
	/**
	 * HTML output takes the same route as the graphs: record in arr, Serializer.tojson, then out.
	 */
	@Override
    public void outputHtml(Node node, OutputHtml g) {
        arr.add(g);
        String json;
        try {
            json = Serializer.tojson(g);
            this.out(node, json);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

	@Override
	public void OutputWordCloud(Node node, OutputWordCloud outputWordCloud) {
		if (node == null) {
			logger.info(outputWordCloud.toJSON());
			return;
		}
		logger.info(node.id + " : " + node.name + " : " + outputWordCloud.toJSON());
		
	}

	/**
	 * With a node, a separator line is logged just before the leaderboard entry; a null node skips
	 * the separator.
	 */
	@Override
	public void outputLeaderboard(Node node, OutputLeaderBoard outputLeaderBoard) {
		if (node == null) {
			logger.info(outputLeaderBoard.toJSON());
			return;
		}
		logger.info("=====********====");
		logger.info(node.id + " : " + node.name + " : " + outputLeaderBoard.toJSON());

	}

	@Override
	public void outputDataQuality(Node node, OutputDataQuality outputDataQuality) {
		if (node == null) {
			logger.info(outputDataQuality.toJSON());
			return;
		}
		logger.info(node.id + " : " + node.name + " : " + outputDataQuality.toJSON());
	}

	@Override
	public void outputFlagOutlier(Node node, OutputFlagOutlier outputFlagOutlier) {
		if (node == null) {
			logger.info(outputFlagOutlier.toJSON());
			return;
		}
		logger.info(node.id + " : " + node.name + " : " + outputFlagOutlier.toJSON());
	}

	@Override
	public void outputDataQualityRecommendations(Node node, OutputDataQualityRecommendations outputDataQualityRecommendations) {
		if (node == null) {
			logger.info(outputDataQualityRecommendations.toJSON());
			return;
		}
		logger.info(node.id + " : " + node.name + " : " + outputDataQualityRecommendations.toJSON());
	}

    @Override
    public void outputDataQualitySummary(Node node, OutputDataQualitySummary outputDataQualitySummary) {
        if (node == null) {
            logger.info(outputDataQualitySummary.toJSON());
            return;
        }
        logger.info(node.id + " : " + node.name + " : " + outputDataQualitySummary.toJSON());
    }

    /**
     * Only logs the dataset description as JSON; this context neither creates anything nor records
     * it in arr.
     */
    @Override
    public void createDataset(Node node, CreateDataset createDataset) {
        if (node == null) {
            logger.info(createDataset.toJSON());
            return;
        }
        logger.info(node.id + " : " + node.name + " : " + createDataset.toJSON());
    }

	@Override
	public void outputPredictionOverTime(Node node, OutputPredictionOverTime outputPredictionOverTime) {
		if (node == null) {
			logger.info(outputPredictionOverTime.toJSON());
			return;
		}
		logger.info(node.id + " : " + node.name + " : " + outputPredictionOverTime.toJSON());
	}

	@Override
	public void outputCount(Node node, OutputCount outputCount) {
		if (node == null) {
			logger.info(outputCount.toJSON());
			return;
		}
		logger.info(node.id + " : " + node.name + " : " + outputCount.toJSON());
	}

	@Override
	public void outputDataPreview(Node node, OutputDataPreview outputDataPreview) {
		if (node == null) {
			logger.info(outputDataPreview.toJSON());
			return;
		}
		logger.info(node.id + " : " + node.name + " : " + outputDataPreview.toJSON());
	}


	/**
	 * Unlike outTable, the highlighted table is neither recorded in arr nor printed cell by cell;
	 * only its JSON is logged.
	 */
	@Override
	public void outputTableWithHighlight(Node node, OutputTableWithHighlight outputTableWithHighlight) {
		
		if (node == null) {
			logger.info(outputTableWithHighlight.toJSON());
			return;
		}
		logger.info(node.id + " : " + node.name + " : " + outputTableWithHighlight.toJSON());
	}

	@Override
	public void outputPipelineParameters(Node node, OutputPipelineParameters outputPipelineParameters) {
		if (node == null) {
			logger.info(outputPipelineParameters.toJSON());
			return;
		}
		logger.info(node.id + " : " + node.name + " : " + outputPipelineParameters.toJSON());
	}
}
