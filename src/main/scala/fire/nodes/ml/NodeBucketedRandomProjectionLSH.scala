/*
 * Fits locality-sensitive hashing with bucketed random projections on the input frame and appends
 * the hash column. The result goes to downstream nodes, and getOutputSchema declares the same new
 * vector column.
 */
package fire.nodes.ml

import fire.context.JobContext
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.spark.ml.feature.BucketedRandomProjectionLSH

import scala.beans.BeanProperty

/**
 * Node for BucketedRandomProjectionLSH.
 */
class NodeBucketedRandomProjectionLSH extends Node with Serializable {
  /**
   * Name of the input column.
   */
  @BeanProperty var inputColumn: String = ""
  /**
   * Name of the output column.
   */
  @BeanProperty var outputColumn: String = ""
  /**
   * Bucket length.
   */
  @BeanProperty var bucketLength: Double = 2.0
  /**
   * Number of hash tables.
   */
  @BeanProperty var numHashTables: Int = 3

  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    // using Euclidean distance
    val brp = new BucketedRandomProjectionLSH()
      .setBucketLength(bucketLength)
      .setNumHashTables(numHashTables)
      .setInputCol(inputColumn)
      .setOutputCol(outputColumn)

    // Fitted on the whole input frame. Input and output column names go to Spark unchecked, with
    // no empty-name fallback.
    val model = brp.fit(dataFrame)

    val resultDF = model.transform(dataFrame)

    passDataFrameToNextNodesAndExecute(jobContext, resultDF)
  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    // Adds the column to the given schema object in place and returns that same object, matching
    // the column that transform appends in execute.
    inputSchema.addColumn(outputColumn, FireSchema.Type.VECTORUDT, FireSchema.MLType.TEXT)
    inputSchema
  }
}
