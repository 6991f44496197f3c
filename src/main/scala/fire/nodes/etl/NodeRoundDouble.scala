/*
 * Rounds each listed column to a set number of decimal places and forwards the changed DataFrame.
 */
package fire.nodes.etl

import fire.context.JobContext
import fire.workflowengine.Node
import org.apache.spark.sql.functions.col
import scala.beans.BeanProperty

class NodeRoundDouble extends Node with Serializable{
  @BeanProperty var inputCols: Array[String] = Array("")
  @BeanProperty var precision: Int = 2
  
  def this(i: Int, nme: String) {
    this()
    this.id = i
    this.name = nme
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    for(i <- 0 until inputCols.length){
      // The rounded value goes into a temporary "_new" column, the original is dropped, and the
      // new column takes back the original name.
      val temp = dataFrame.withColumn(inputCols(i)+"_new",org.apache.spark.sql.functions.round(col(inputCols(i)),precision)).drop(inputCols(i)).withColumnRenamed(inputCols(i)+"_new",inputCols(i))
      dataFrame = temp
    }
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }
}
