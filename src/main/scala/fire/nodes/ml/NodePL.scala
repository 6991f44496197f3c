/*
 * Collects Spark ML stages in the order addPipelineStage is called and fits them as one Pipeline
 * on the incoming DataFrame. The fitted model goes to the next nodes, and the input DataFrame is
 * passed on unchanged.
 */
package fire.nodes.ml

import fire.context.JobContext
import fire.workflowengine.Node
import org.apache.spark.ml.{Pipeline, PipelineStage}

class NodePL extends Node with Serializable {

  @transient var stages: List[PipelineStage] = Nil

  def this(i:Int, name:String) {
    this()
    this.id = i
    this.name = name
  }

  def addPipelineStage(pipelineStage: PipelineStage): Unit ={
    stages = stages :+ pipelineStage
  }
  
  @Override
  override def execute(jobContext: JobContext): Unit = {
    val pipeline = new Pipeline()
    pipeline.setStages(stages.toArray[PipelineStage])
    passSparkMLModelToNextNodes(jobContext, pipeline.fit(dataFrame))
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }
}
