/*
 * Writes the DataFrame held by the Node base class to dataset.table through Spark's bigquery
 * source. The write stages data through temporaryGcsBucket and uses saveMode, which defaults to
 * Append. Extra key/value options are added only when the key and value arrays have equal,
 * non-zero length.
 */
package fire.nodes.gcp

import scala.beans.BeanProperty

import org.apache.log4j.Logger
import org.apache.spark.sql._

import fire.context.JobContext
import fire.workflowengine._

class NodeSaveBigQuery extends Node with Serializable {

  val logger: Logger = Logger.getLogger(this.getClass)

  @BeanProperty var bigQueryDataset: String = ""
  @BeanProperty var bigQueryTable: String = ""
  @BeanProperty var temporaryBucket: String = ""
  @BeanProperty var saveMode: SaveMode = SaveMode.Append

  @BeanProperty var extraOptionsKeys: Array[String] = Array[String]()
  @BeanProperty var extraOptionsValues: Array[String] = Array[String]()

  /**
   * The node declares that it cannot run synchronously, unlike the read nodes, which have a local
   * sampling path.
   */
  override def canRunSynchronous(): Boolean = false

  @Override
  override def execute(jobContext: JobContext): Unit = {
    logger.info("Executing NodeSaveBigQuery with temporary bucket - " + temporaryBucket)
    // dataFrame is not set here; it must be populated on the Node before execute is called.
    var writer = dataFrame.write.format("bigquery")
      .option("table", bigQueryDataset + "." + bigQueryTable)
      .option("temporaryGcsBucket", temporaryBucket)
      .mode(saveMode)

    if (!extraOptionsKeys.isEmpty && extraOptionsKeys.length == extraOptionsValues.length) {
      val extraOptionsMap: Map[String, String] = (extraOptionsKeys zip extraOptionsValues).toMap
      // Options are applied after table, bucket and mode, so matching keys override those
      // settings.
      writer = writer.options(extraOptionsMap)
    }
    // Nothing is written until save() runs, and any connector error propagates out of execute.
    writer.save()
    logger.info("Finished Executing NodeSaveBigQuery.")
  }

}
