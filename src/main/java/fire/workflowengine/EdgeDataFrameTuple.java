/*
 * Pairs a Spark Dataset<Row> with the int edge it travels on. It can also carry an anchor and an
 * edge label, and all fields are public and mutable.
 */
package fire.workflowengine;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class EdgeDataFrameTuple {
  public int edge;
  public Dataset<Row> dataFrame;
  public String anchor;
  public String edgeLabel;
  
  /**
   * anchor and edgeLabel stay null with this constructor.
   */
  public EdgeDataFrameTuple(int edge, Dataset<Row> dataFrame){
    this.edge = edge;
    this.dataFrame = dataFrame;
  }
  
  public EdgeDataFrameTuple(int edge, Dataset<Row> dataFrame, String anchor, String label){
	    this.edge = edge;
	    this.dataFrame = dataFrame;
	    this.anchor = anchor;
	    this.edgeLabel = label;
	  }

  public EdgeDataFrameTuple(){
  }
  
}
