package fire.nodes.ml

import fire.context.JobContext
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.spark.ml.feature.{MinHashLSH}

import scala.beans.BeanProperty

/**
  * Locality Sensitive Hashing (LSH)
  * This technique is commonly used in clustering, approximate nearest neighbor search and outlier detection with large datasets.
  * The general idea of LSH is to use a family of functions (LSH families) to hash data points into buckets,
  * so that the data points which are close to each other are in the same buckets with high probability, while data points that are far away from each other are very likely in different buckets.
  */
class NodeMinHashLSH extends Node with Serializable {

  @BeanProperty var inputColumn : String = ""
  @BeanProperty var outputColumn : String = ""
  @BeanProperty var numHashTables : Int = 3

  def this(i:Int, nm:String) {
    this()
    id = i
    name = nm
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {

    // MinHashLSH is fitted and applied on the same input. Spark rejects input vectors with no
    // non-zero entries. More hash tables lower the false-negative rate but cost more time.
    val mh = new MinHashLSH().setNumHashTables(numHashTables).setInputCol(inputColumn).setOutputCol(outputColumn)
    var model = mh.fit(dataFrame)
    var resultDF = model.transform(dataFrame)

    passDataFrameToNextNodesAndExecute(jobContext, resultDF)

  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {

    // Mutates the incoming schema in place and returns that same object.
    inputSchema.addColumn(outputColumn, FireSchema.Type.VECTORUDT, FireSchema.MLType.TEXT)

    inputSchema

  }

}
