/*
 * Keeps only the rows whose position in the input DataFrame matches the requested indexes.
 * Positions come from zipWithIndex on the underlying RDD and are 0-based. They are held in a
 * temporary row_number column, filtered on, and then dropped. The schema does not change.
 */
package fire.nodes.etl

import fire.context.JobContext
import fire.workflowengine.{FireSchema, Workflow}
import org.apache.spark.sql.Column
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.{LongType, StructField, StructType}
import org.apache.spark.sql.Row
import scala.beans.BeanProperty

class NodeRowFilterByIndex extends NodeETL with Serializable {
  /**
   * Has the form "first-last", both ends included. indexes is a comma-separated list.
   */
  @BeanProperty var indexesRange: String = ""
  @BeanProperty var indexes: String = ""


  def this(i: Int, nm: String) {
    this()
    this.id = i
    this.name = nm
  }

  // creates where condition using array for specific Indexes and range for range of indexes
  def getWhereCondition() : Column = {
    var rangeList =  List[Int]()
    var indexesList = List[Int]()
    if( indexesRange.length > 0 ) {
      // With "3-5", idxFirst is 3 and idxLast is 5, which gives rangeList 3, 4, 5.
      val idxFirst = indexesRange.split("-")(0).trim.toInt
      val idxLast = indexesRange.split("-")(1).trim. toInt
      rangeList = (idxFirst to idxLast ).toList
    }
    if( indexes.length > 0 ) {
      indexesList = indexes.split(",").toList.map( x => x.trim.toInt)
    }
    // A value in both lists appears twice, which isin handles the same as appearing once.
    val idx = rangeList ::: indexesList
    col("row_number").isin((idx):_*)
  }

  @Override
  override def execute(jobContext: JobContext) = {

    // check if range is provided in indexes field
    if( this.indexes.contains("-")) throw new Exception("range is specified in indexes field")
    // check if both the fields are empty
    if( this.indexesRange.length == 0 && this.indexes.length == 0 ) throw new Exception("Both indexesRange & indexes fields are empty")

    val newSchema = StructType(dataFrame.schema.fields ++ Array(StructField("row_number", LongType, false)))
    // zipWithIndex numbers the rows from 0 in partition order, so the first row has index 0.
    val rddWithId = dataFrame.rdd.zipWithIndex
    // The row is rebuilt with the Long index appended, which matches the non-nullable LongType
    // field added to the schema.
    val dfZippedWithId =  jobContext.sqlctx.createDataFrame(rddWithId.map{ case (row, index) => Row.fromSeq(row.toSeq ++ Array(index))},newSchema)

    val resultDF = dfZippedWithId.where( getWhereCondition()).drop("row_number")

    passDataFrameToNextNodesAndExecute(jobContext, resultDF)

  }

  /**
   * The temporary row_number column is dropped before output, so the input schema is returned
   * unchanged.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema) = inputSchema

}
