package fire.nodes.util

import fire.context.JobContext
import fire.workflowengine.Node

/**
 * This node gets the number of partitions of the dataframe and pass the same dataframe to the next node.
 *
 */
class NodeGetNumberOfPartitions() extends Node() with Serializable {

  /**
   * This is an alternate constructor for the Node.
   */
  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  /**
   * This only reports the partition count. The DataFrame is passed on unchanged and is not
   * repartitioned.
   */
  @Override
  override def execute(jobContext: JobContext): Unit = {
    // get the num of partitions of the dataframe
    val numPartitions = dataFrame.rdd.getNumPartitions
    // output the number of partitions
    jobContext.workflowctx.out(this, "NumberOfPartitions is : " + numPartitions)
    // pass on the original dataframe to the next connected nodes
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }

}
