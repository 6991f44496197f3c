/*
 * Splits two inputs by comparing whole rows: rows only in the first, rows only in the second, and
 * rows in both. These go to the outputs "first", "second" and "common", and then the next nodes
 * are executed.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeCompareAllColumns extends NodeJoinAndUnion implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(NodeCompareAllColumns.class);

	
	public String columnsToCompare[];
	
	
	public NodeCompareAllColumns() {		
	}
	
	public NodeCompareAllColumns(int id, String name) {
		super(id, name);
	}

	public void execute(JobContext jobContext) throws Exception {
		
		if( this.dataFrame==null || this.dataFrame1==null ) {
			throw new Exception( "Did not get the 2 DataFrames as Inputs" );
		}

		// The frames come from the inputs keyed by port name; the fields checked above only gate
		// execution.
		Dataset<Row> dataFrame = dataFrames.get("First").get(0).dataFrame;
		Dataset<Row> dataFrame1 = dataFrames.get("Second").get(0).dataFrame;

		// Spark's except and intersect compare entire rows, match columns by position, and return
		// distinct rows.
		Dataset<Row> df1 = dataFrame.except( dataFrame1 ); // in First and not in Second
		Dataset<Row> df2 = dataFrame1.except( dataFrame ); // in Second and not in First
		Dataset<Row> df3 = dataFrame.intersect( dataFrame1 );

		if( columnsToCompare!=null && columnsToCompare.length == 0 ) {
		}

		passDataFrameToNextNodes(jobContext,df1,df2,df3,null,
				null,"first","second","common",null,null );
		executeNextNodes(jobContext, dataFrame);
	}

}
