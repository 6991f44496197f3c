/*
 * Computes a Pearson correlation matrix over the chosen numeric columns and publishes it as a
 * correlation table, a heat map and a data-quality record. The matrix is also turned into a
 * DataFrame with one row per column: the column name, then its correlations. That frame goes out
 * on the "correlation" edge, while the untouched input frame goes out on the "input" edge.
 * getOutputSchemaForEdgeIdx follows the same split when the workflow asks for each edge's schema.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.output.HeatMapItem;
import fire.output.OutputCorrelation;
import fire.output.OutputHeatmap;
import fire.schemautil.DataFrameUtil;
import fire.schemautil.SchemaUtil;
import fire.workflowengine.Edge;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.mllib.linalg.Matrix;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.stat.Statistics;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;

import scala.collection.Seq;

public class NodeCorrelation extends Node implements Serializable {

    private static final long serialVersionUID = 1L;


    /**
     * The order of these names sets the row and column order of the matrix, the heat map and the
     * output frame.
     */
    public String inputCols[];
    /**
     * Replaces the default heat-map title whenever it is non-empty.
     */
    public String title = "Correlation Matrix";


    // Node to create Correlation Matrix among the specified list of variables
    public NodeCorrelation() {
    }

    /**
     * Splits on single spaces, so "a b" gives two names, while "a  b" also yields an empty name
     * between them.
     */
    public NodeCorrelation(int id, String name, String cols) {
        super(id, name);
        this.inputCols = cols.trim().split(" ");
    }


    //Convert input columns to RDD[Vector], calculate Pearson coefficient and output it

    @Override
    public void execute(JobContext jobContext) throws Exception {
        // Keeps the unfiltered input, because dataFrame is reassigned below and the downstream
        // nodes still receive every original row and column.
        Dataset<Row> originalDf = dataFrame;

        // Fetching one row is enough to detect an empty frame without a full count.
        List<Row> listOfRows = dataFrame.takeAsList(1);
        if (listOfRows.size() == 0) {
            jobContext.workflowctx().out(
                    "Input DataFrame is empty. Check the selected columns might have all values as null.");
            passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
        } else {

            //Select input columns and change dataframe to same selected columns
            Seq<Column> seq = SchemaUtil.getColumnsAsSeq(dataFrame, inputCols);
            dataFrame = dataFrame.select(seq);
            // In local synchronous runs, only the first 20 rows take part in the correlation.
            if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
                dataFrame = dataFrame.limit(20);
            }

            Long totalCount = dataFrame.count();

            // Counts the rows that have a null in any selected column before they are removed. For
            // example, 100 rows with 95 complete ones reports 5 dropped.
            Long count = dataFrame.na().drop().count();
            if (!totalCount.equals(count)) {
                Long numberOfNulls = totalCount - count;
                jobContext.workflowctx().out("Number of rows dropped with null values: " + numberOfNulls);
            }

            // Drop null values
            dataFrame = dataFrame.na().drop();

            JavaRDD<Vector> rdd = DataFrameUtil.createVectorRDD(jobContext.sc(), inputCols,
                    dataFrame);
            // With no columns chosen, no matrix is computed and the original frame passes straight
            // on.
            if (inputCols == null || inputCols.length == 0) {
                passDataFrameToNextNodesAndExecute(jobContext, originalDf);
            } else {
                String tabId = "" + id;
                // The result is a symmetric matrix with one row and one column per input column,
                // in inputCols order.
                Matrix correlMatrix = Statistics.corr(rdd.rdd(), "pearson");

                jobContext.workflowctx().correlationTable(this, tabId, correlMatrix, inputCols);

                OutputHeatmap outputHeatmap = new OutputHeatmap(id, "Correlation Matrix");
                outputHeatmap.title = "Correlation Matrix";

                if(this.title!=null && this.title.length()>0) {
                    outputHeatmap.title = this.title;
                }

                outputHeatmap.labels = inputCols;
                outputHeatmap.categories = inputCols.length;
                outputHeatmap.tabId = tabId;

                List<StructField> fields = new ArrayList<StructField>();
                fields.add(DataTypes.createStructField("columnNames", DataTypes.StringType, true));
                for (int i = 0; i < inputCols.length; i++) {
                    fields.add(DataTypes.createStructField(inputCols[i], DataTypes.DoubleType, true));
                }

                List<Row> rows = new ArrayList<Row>();

                ArrayList<HeatMapItem> arrayList = new ArrayList<HeatMapItem>();

                // Each cell becomes a heat-map item with its value rounded to two decimals, while
                // the DataFrame row keeps the full double.
                for (int i = 0; i < correlMatrix.numRows(); i++) {
                    List<Object> row = new ArrayList<Object>();

                    row.add(inputCols[i]);

                    for (int j = 0; j < correlMatrix.numCols(); j++) {
                        double correlValue = correlMatrix.apply(i, j);
                        HeatMapItem item = new HeatMapItem(inputCols[i], inputCols[j], String.format("%.2f", correlValue));
                        arrayList.add(item);
                        row.add(correlValue);
                    }

                    rows.add(RowFactory.create(row.toArray()));

                }

                outputHeatmap.values = arrayList;
                jobContext.workflowctx().outHeatmap(this, outputHeatmap);


                // The schema matches the rows built above: a string columnNames field, then one
                // double field per input column.
                Dataset<Row> outputDataframe =
                        jobContext.session().createDataFrame(rows, DataTypes.createStructType(fields));

                OutputCorrelation outputCorrelation = new OutputCorrelation();
                outputCorrelation.dataQualityUuid = jobContext.getOrCreateDataQualityUuid();
                outputCorrelation.correlation = outputHeatmap.toJSON();

                jobContext.workflowctx().outCorrelation(this, outputCorrelation);


                //We need to send dataframe on correlation edge
                passDataFrameToNextNodes(jobContext, outputDataframe, originalDf, "correlation", "input");
                // Runs the downstream nodes once, after both edges have received their frames.
                this.executeNextNodes(jobContext, originalDf);
            }

        }

    }


    /**
     * Renders the matrix as comma-separated text. The header line starts with an empty cell, and
     * then comes one line per column name with values to two decimals, for example ", a, b"
     * followed by "a, 1.00, 0.30".
     */
    private String getCorrelationStr(Matrix correlMatrix, String labels[]) {
        String correlation = "";

        for (int j = 0; j < labels.length; j++) {
            correlation += ", " + labels[j];
        }
        correlation += " \n";
        for (int i = 0; i < correlMatrix.numRows(); i++) {
            correlation += labels[i];
            for (int j = 0; j < correlMatrix.numCols(); j++) {
                correlation += ", " + String.format("%.2f", correlMatrix.apply(i, j));
            }
            correlation += " \n";
        }
        return correlation;
    }

    @Override
    public FireSchema getOutputSchemaForEdgeIdx(Workflow workflow, FireSchema inputSchema, int edgeIdx) {
        FireSchema newSchema = new FireSchema();
        ArrayList<Edge> outputEdges = workflow.getEdges(this);
        if (outputEdges != null && outputEdges.size() > edgeIdx) {
            Edge edge = outputEdges.get(edgeIdx);
            String anchor = edge.sourceAnchor;
            if (anchor != null && anchor.equalsIgnoreCase("input")) {
                return inputSchema;
            }
        }

        // first column holds the column names
        newSchema.addColumn("columnNames", FireSchema.Type.STRING, FireSchema.MLType.TEXT);
        if (this.inputCols != null) {
            for (int i = 0; i < this.inputCols.length; i++) {
                newSchema.addColumn(this.inputCols[i], FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC);
            }
        }
        return newSchema;
    }


}
