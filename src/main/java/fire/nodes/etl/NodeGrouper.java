/*
 * Groups the incoming rows by the configured columns, computes one aggregate per aggregate column,
 * and passes the grouped result to the child nodes. Operations pair with columns by position:
 * aggregateOperations[i] applies to aggregateCols[i]. execute and getOutputSchema build result
 * names the same way, as the column name plus "_" plus the function name, so the schema reported
 * at design time matches what runs.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

import scala.collection.mutable.ListBuffer;

public class NodeGrouper extends NodeETL implements Serializable {

	private static final long serialVersionUID = 1L;


    public String[] groupingCols = new String[] {};
    public String[] aggregateCols = new String[] {};
    /**
     * May hold more entries than aggregateCols. The extra entries are ignored.
     */
    public AggregateFunction[] aggregateOperations = new AggregateFunction[] {};

    public NodeGrouper() {
    }
    
    /**
     * inputcolumns is not stored; the columns are set through the public fields.
     */
    public NodeGrouper(int id, String name, String inputcolumns) {
        super(id,name);
        
    }

	/**
	 * Groups by groupingCols and applies aggregateOperations[i] to aggregateCols[i]; each result
	 * column is named after its input column and function, e.g. salary_sum.
	 */
	@Override
	public void execute(JobContext jobContext) throws Exception {
	
        ListBuffer<Column> groupingColSeq = new ListBuffer<Column>();
        for (String c : groupingCols) {
            groupingColSeq.$plus$eq(functions.col(c));
        }
        // The check ensures aggs[0] exists for agg(Column, Column...) and that every aggregate
        // column has an operation to index.
        if (aggregateCols.length == 0 || aggregateOperations.length < aggregateCols.length) {
            throw new Exception("Specify an aggregate function for every aggregate column");
        }
        Column[] aggs = new Column[aggregateCols.length];
        for (int i = 0; i < aggregateCols.length; i++) {
            Column c = functions.col(aggregateCols[i]);
            switch (aggregateOperations[i]) {
            case sum: c = functions.sum(c); break;
            case min: c = functions.min(c); break;
            case max: c = functions.max(c); break;
            case avg: c = functions.avg(c); break;
            case count: c = functions.count(c); break;
            // Any operation other than the five listed is computed as a distinct count.
            default: c = functions.countDistinct(c); break;
            }
            aggs[i] = c.alias(aggregateCols[i] + "_" + aggregateOperations[i].getName());
        }
        // agg takes the first column on its own. copyOfRange returns an empty array when there is
        // only one aggregate.
        Dataset<Row> out = dataFrame.groupBy(groupingColSeq).agg(aggs[0], Arrays.copyOfRange(aggs, 1, aggs.length));
        passDataFrameToNextNodesAndExecute(jobContext, out);
	}

	/**
	 * Reports the columns execute outputs: the grouping columns, then one column per aggregate,
	 * typed as Spark types them (counts LONG, avg DOUBLE, sum LONG over whole numbers and DOUBLE
	 * otherwise, min and max the input type).
	 */
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// The schema starts from the grouping columns only, because groupBy drops every other
		// input column.
		FireSchema schema = inputSchema.getSchemaForColumns(groupingCols);
		for (int i = 0; i < aggregateCols.length && i < aggregateOperations.length; i++) {
			int idx = inputSchema.getColIdx(aggregateCols[i]);
			// A column missing from the input schema (negative index) is treated as DOUBLE.
			FireSchema.Type t = idx < 0 ? FireSchema.Type.DOUBLE : inputSchema.getColTypes()[idx];
			switch (aggregateOperations[i]) {
			// A sum over an INTEGER column is reported as LONG, over FLOAT as DOUBLE, and over
			// DECIMAL as DECIMAL.
			case sum: t = t == FireSchema.Type.INTEGER || t == FireSchema.Type.LONG || t == FireSchema.Type.BYTE ? FireSchema.Type.LONG
					: t == FireSchema.Type.DECIMAL ? t : FireSchema.Type.DOUBLE; break;
			case min: case max: break;
			case avg: t = t == FireSchema.Type.DECIMAL ? t : FireSchema.Type.DOUBLE; break;
			// count and every operation without its own case are reported as LONG.
			default: t = FireSchema.Type.LONG; break;
			}
			schema.addColumn(aggregateCols[i] + "_" + aggregateOperations[i].getName(), t, null);
		}
		return schema;
	}
}
