/*
 * Profiles the chosen columns by counting each one's distinct values and how often each value
 * occurs, and publishes both as bar charts on the tab named by the node id. Columns whose distinct
 * count is more than 95 percent of the row count are gathered into a primary-key-check
 * recommendation. That recommendation is emitted only for data-profiling jobs. The incoming frame
 * always passes on unchanged, and with no columns chosen the node does nothing else.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.output.OutputDataQualityRecommendations;
import fire.output.OutputDataSummary;
import fire.output.OutputField;
import fire.output.OutputNodeRecommendation;
import fire.util.MaxValuesToDisplay;
import fire.workflowengine.Node;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataTypes;

/**
 * Node that displays the cardinalities and the frequency counts of each of the
 * columns in the incoming DataFrame .
 *
 */

public class NodeColumnsCardinality extends Node implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Parsed by MaxValuesToDisplay into the cap on how many value groups are collected per column.
     */
    public String maxValuesToDisplay;

    public String[] inputCols;

    public NodeColumnsCardinality() {
    }

    public NodeColumnsCardinality(int id, String name) {
        super(id, name);
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {

        if (inputCols == null || inputCols.length == 0) {
            passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
        } else {

            // The insertion order keeps the chart bars in the same order as inputCols.
            Map<String, Object> distValues = new LinkedHashMap<String, Object>();

            String summaryStr = "Columns Unique Value Count. \n \n \n";
            summaryStr += "ColumnName, UniqueValueCount \n";

            OutputNodeRecommendation outputNodeRecommendation = new OutputNodeRecommendation();
            outputNodeRecommendation.id = "11";
            outputNodeRecommendation.name = "Is Primary Key";
            outputNodeRecommendation.type = "transform";
            outputNodeRecommendation.nodeClass = "fire.nodes.quality.NodeCheckPrimaryKey";


            OutputField outputField = new OutputField();
            outputField.name = "cols";
            outputField.widget = "variables";
            // Accumulates a JSON array text of candidate names, for example ["id","email"].
            String value = "[";
            // Counted once and reused as the denominator for every column.
            long totalCount = dataFrame.count();
            for (String inputCol : inputCols) {

                long count = dataFrame.select(inputCol).distinct().count();
                summaryStr += (inputCol + ", " + count + " \n");
                distValues.put(inputCol, count);

                // columns whose values are almost all distinct are primary key candidates
                if((double) count/totalCount > 0.95){
                    // For example, 970 distinct values in 1000 rows gives 0.97 and qualifies. With
                    // zero rows the division gives NaN and no column qualifies. Only the first
                    // name is added without a leading comma.
                    if(value.equals("[")){
                        value += ("\"" + inputCol + "\"");
                    }else{
                        value += (",\"" + inputCol + "\"");
                    }
                }

            }

            value += "]";
            outputField.value = value;

            OutputField[] fields = {outputField};

            outputNodeRecommendation.fields = fields;

            String recommendationStr = outputNodeRecommendation.toJSON();

            // "[]" means there are no candidates, so no recommendation is sent.
            if(jobContext.category.equals("Data Profiling") && !value.equals("[]")){
                OutputDataQualityRecommendations outputDataQualityRecommendations = new OutputDataQualityRecommendations();
                outputDataQualityRecommendations.recommendedJson = recommendationStr;
                jobContext.workflowctx().outputDataQualityRecommendations(this, outputDataQualityRecommendations);
            }

            summaryStr += "\n \n \n";

            OutputDataSummary outputDataSummary = new OutputDataSummary();
            outputDataSummary.dataQualityUuid = jobContext.getOrCreateDataQualityUuid();

            String tabId = "" + id;
            String name = "Column Frequency Count";
            String titleUni = "Columns Unique Count";
            jobContext.workflowctx().barChartCal(this, tabId, "Columns Name", distValues, name, titleUni);


            summaryStr += "Columns Frequency Count. \n";

            int numRowsToDisplay = MaxValuesToDisplay.getMaxValuesToDisplay(maxValuesToDisplay);

            for (String inputCol : inputCols) {
                summaryStr += (inputCol + ", FrequencyCount. \n");
                Map<String, Object> summary = new LinkedHashMap<String, Object>();
                // Values are cast to string so that every column type groups the same way. No sort
                // is applied before limit, so the numRowsToDisplay groups kept are not necessarily
                // the most frequent. collect brings them to the driver.
                Row rows[] =
                        (Row[]) dataFrame.groupBy(dataFrame.col(inputCol).cast(DataTypes.StringType)).count()
                                .limit(numRowsToDisplay).collect();
                for (Row r : rows) {
                    summary.put(r.getString(0), r.getLong(1));
                    summaryStr += (r.getString(0) + ", " + r.getLong(1) + " \n");
                }

                String title = inputCol;
                // Each column gets its own chart on the same tab, titled with the column name.
                jobContext.workflowctx().barChartCal(this, tabId, "Values", summary, name, title);

            }

            outputDataSummary.summary = summaryStr;
            passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
        }

    }

}
