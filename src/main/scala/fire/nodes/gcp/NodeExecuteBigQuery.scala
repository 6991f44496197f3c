/*
 * Runs a user-supplied SQL query through Spark's "bigquery" data source and hands the resulting
 * DataFrame to the downstream nodes via passDataFrameToNextNodesAndExecute. When the job runs
 * locally and synchronously, it first writes jsonKeyFileContent to a key file, points the Hadoop
 * Google auth setting at that path, and appends LIMIT 10 so only a small sample is read. On any
 * other run mode, the full query runs without setting a key file. Extra key/value options are
 * layered onto the reader in both paths. The output schema comes from the configured column
 * arrays, not from BigQuery.
 */
package fire.nodes.gcp

import scala.beans.BeanProperty

import org.apache.log4j.Logger

import fire.context.JobContext
import fire.workflowengine._
import fire.httpserver.ContextSingleton

class NodeExecuteBigQuery extends Node with Serializable {

  val logger: Logger = Logger.getLogger(this.getClass)

  @BeanProperty var query: String = ""
  @BeanProperty var viewsEnabled: Boolean = false
  @BeanProperty var jsonKeyFileContent: String = ""

  @BeanProperty var outputColNames: Array[String] = Array[String]()
  @BeanProperty var outputColTypes: Array[FireSchema.Type] = Array[FireSchema.Type]()
  @BeanProperty var outputColFormats: Array[String] = Array[String]()

  @BeanProperty var extraOptionsKeys: Array[String] = Array[String]()
  @BeanProperty var extraOptionsValues: Array[String] = Array[String]()

  @Override
  override def execute(jobContext: JobContext): Unit = {
    logger.info("Executing NodeExecuteBigQuery.")

    // Keys and values pair by position, so keys [a,b] and values [1,2] give Map(a->1, b->2). If
    // the array lengths differ or there are no keys, every extra option is dropped rather than
    // silently truncated by zip. With duplicate keys, toMap keeps the last value.
    val extraOptionsMap: Map[String, String] = if (!extraOptionsKeys.isEmpty && extraOptionsKeys.length == extraOptionsValues.length) {
      (extraOptionsKeys zip extraOptionsValues).toMap
    } else {
      Map[String, String]()
    }

    if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
      val gcpJsonKeyFilePath = ContextSingleton.createPrivateKeyFile(jsonKeyFileContent)
      // This is a session-wide setting, and it must be in place before load() so the connector
      // reads the key file.
      jobContext.session.conf.set("spark.hadoop.google.cloud.auth.service.account.json.keyfile", gcpJsonKeyFilePath)

      // The limit is plain text concatenation: "SELECT a FROM d.t" becomes "SELECT a FROM d.t
      // LIMIT 10 ".
      val tempQuery = query + " LIMIT 10 "

      var dfBuilder = jobContext.session.read.format("bigquery")
        .option("query", tempQuery)
        .option("viewsEnabled", viewsEnabled)

      if (!extraOptionsMap.isEmpty) {
        // Extra options are applied after query and viewsEnabled, so an extra option with the same
        // key replaces them.
        dfBuilder = dfBuilder.options(extraOptionsMap)
      }

      val outDataFrame = dfBuilder.load()
      passDataFrameToNextNodesAndExecute(jobContext, outDataFrame)
    } else {
      var dfBuilder = jobContext.session.read.format("bigquery")
        .option("query", query)
        .option("viewsEnabled", viewsEnabled)

      if (!extraOptionsMap.isEmpty) {
        dfBuilder = dfBuilder.options(extraOptionsMap)
      }

      val outDataFrame = dfBuilder.load()
      passDataFrameToNextNodesAndExecute(jobContext, outDataFrame)
    }
    logger.info("Finished Executing NodeExecuteBigQuery.")
  }

  /*
  Describe the output schema of this node based on the node properties.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    // inputSchema is ignored, and the three arrays are expected to line up index by index.
    val schema = new FireSchema(outputColNames, outputColTypes, outputColFormats)
    schema.setColMLTypes()
    schema
  }

}
