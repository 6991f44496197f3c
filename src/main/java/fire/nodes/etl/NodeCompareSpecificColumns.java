/*
 * Produces the same three outputs as the whole-row comparison: rows only in the first input, rows
 * only in the second, and rows in both. When columnsToCompare is set, rows are matched on equality
 * of those columns alone.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.JavaConversions;
import scala.collection.Seq;

public class NodeCompareSpecificColumns extends NodeJoinAndUnion implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(NodeColumnsRename.class);

	public String columnsToCompare[];

	public NodeCompareSpecificColumns() {		
	}
	public NodeCompareSpecificColumns(int id, String name, String[] c) {
		super(id, name);
		columnsToCompare=c;
	}

	public void execute(JobContext jobContext) throws Exception {
		if( this.dataFrame==null || this.dataFrame1==null ){
			throw new Exception( "Did not get the 2 DataFrames as Inputs" );
		}
		Dataset<Row> df1;
		Dataset<Row> df2;
		Dataset<Row> df3;
		
		if( columnsToCompare!=null && columnsToCompare.length != 0 ){
			// compare the rows on the given columns only
			List<String> columnList = new ArrayList<>(Arrays.asList(columnsToCompare));
			Seq<String> joinColumns = JavaConversions.asScalaBuffer(columnList).toSeq();
			// For example, with first keys {1,2} and second keys {2,3}, df1 holds key 1, df2 holds
			// key 3 and df3 holds key 2. Semi and anti joins keep only the left side's columns,
			// and a row with a null key never matches.
			df1 = dataFrame.join(dataFrame1,joinColumns,"left_anti");
			df2 = dataFrame1.join(dataFrame,joinColumns,"left_anti");
			df3 = dataFrame.join(dataFrame1,joinColumns,"leftsemi");
	
		}else{
			df1 = dataFrame.except( dataFrame1 ); // in First and not in Second
			df2 = dataFrame1.except( dataFrame ); // in Second and not in First
			df3 = dataFrame.intersect( dataFrame1 );
		}
		// Results go to the ports "first", "second" and "common" before downstream nodes are run.
		passDataFrameToNextNodes(jobContext,df1,df2,df3,null ,
						null,"first","second","common",null,null );		
		executeNextNodes(jobContext, dataFrame);
	}
}
