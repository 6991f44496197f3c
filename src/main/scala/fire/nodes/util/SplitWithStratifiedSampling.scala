package fire.nodes.util

import fire.context.JobContext
import fire.workflowengine.Node
import org.apache.spark.sql.functions.lit

import scala.beans.BeanProperty

class SplitWithStratifiedSampling extends Node with Serializable {
  @BeanProperty var keyInputCol: String = ""
  @BeanProperty var fraction: Double = 0.8
  @BeanProperty var seed = 0L

  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  /**
   * Execute the Node job.
   */
  @Override
  override def execute(jobContext: JobContext): Unit = {

    // Every distinct key gets the same fraction. The keys are collected to the driver, so their
    // count must fit in its memory.
    val fractions = dataFrame.selectExpr(keyInputCol).distinct.withColumn("fraction",lit(fraction))
      .rdd.map(x=>(x.get(0),x.getDouble(1))).collectAsMap()
    // Stratified sampling to get train data
    val train = dataFrame.stat.sampleBy(keyInputCol,fractions.toMap,seed)
    // Use except operation to get test data
    val test = dataFrame.exceptAll(train)

    dataFrame=train
    dataFrame1=test

    val outputEdges = jobContext.workflow.getEdges(this)
    var anchor1: String = null
    var anchor2: String = null
    for(i <- 0 until outputEdges.size()){
      val outputAnchorName = outputEdges.get(i).sourceAnchor
      if(outputAnchorName!=null){
        if (outputAnchorName.equalsIgnoreCase("first")) {
          anchor1 = "first"
        }else if (outputAnchorName.equalsIgnoreCase("second")) {
          anchor2 = "second"
        }
      }
    }

    // Only pass on the outputs whose anchors are connected
    val first = if ("first" == anchor1) train else null
    val second = if ("second" == anchor2) test else null
    // An anchor with no connected edge stays null, and so does its DataFrame.
    passDataFrameToNextNodes(jobContext, first, second, anchor1, anchor2)
    executeNextNodes(jobContext, dataFrame)  // dataFrame now holds the train data
  }
}
