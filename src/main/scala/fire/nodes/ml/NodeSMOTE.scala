/*
 * Balances an imbalanced dataset with SMOTE, configured by feature column, label column and bucket
 * length, fitted and applied to the input. Afterwards only the input's original columns are kept,
 * in their original order.
 */
package fire.nodes.ml

import fire.context.JobContext
import fire.smote.SMOTE
import fire.workflowengine.Node
import org.apache.spark.sql.functions._

import scala.beans.BeanProperty

/**
  * Synthetic Minority Oversampling Technique (SMOTE) to balancing imbalance dataset
  */
class NodeSMOTE extends Node with Serializable {

  @BeanProperty var featureCol : String = "c1"
  @BeanProperty var labelCol : String = ""
  @BeanProperty var bucketLength: Int = 100

  def this(i:Int, nm:String) {
    this()
    id = i
    name = nm
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {

    // Captured before the transform, so that any columns SMOTE adds are dropped from the result.
    var columns = dataFrame.schema.names.map(col(_))
    val smote = new SMOTE()

    smote.setfeatureCol(featureCol).setlabelCol(labelCol).setbucketLength(bucketLength)

    val smoteModel = smote.fit(dataFrame)
    var outputDF = smoteModel.transform(dataFrame)
    var resultDF = outputDF.select(columns:_*)

    passDataFrameToNextNodesAndExecute(jobContext, resultDF)

  }
}
