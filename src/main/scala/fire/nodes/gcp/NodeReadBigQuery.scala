/*
 * Reads an entire BigQuery table, named by dataset and table, through Spark's bigquery source and
 * passes the DataFrame to the downstream nodes. In local synchronous runs it writes the key
 * content to a file, sets the Hadoop Google auth key-file setting, and reads through a SELECT *
 * query capped at 10 rows. Other runs read the table directly with the "table" option.
 * viewsEnabled is hard-coded to "true" in both paths, and extra options are overlaid the same way
 * in each. The output schema is built from the configured column arrays.
 */
package fire.nodes.gcp

import scala.beans.BeanProperty

import org.apache.log4j.Logger

import fire.context.JobContext
import fire.workflowengine._
import fire.httpserver.ContextSingleton

class NodeReadBigQuery extends Node with Serializable {

  val logger: Logger = Logger.getLogger(this.getClass)

  @BeanProperty var bigQueryDataset: String = ""
  @BeanProperty var bigQueryTable: String = ""
  @BeanProperty var jsonKeyFileContent: String = ""

  @BeanProperty var outputColNames: Array[String] = Array[String]()
  @BeanProperty var outputColTypes: Array[FireSchema.Type] = Array[FireSchema.Type]()
  @BeanProperty var outputColFormats: Array[String] = Array[String]()

  @BeanProperty var extraOptionsKeys: Array[String] = Array[String]()
  @BeanProperty var extraOptionsValues: Array[String] = Array[String]()

  @Override
  override def execute(jobContext: JobContext): Unit = {
    logger.info("Executing NodeReadBigQuery.")

    // Pairing is positional and all-or-nothing: mismatched lengths or empty keys yield no extra
    // options, and a repeated key keeps its last value.
    val extraOptionsMap: Map[String, String] = if (!extraOptionsKeys.isEmpty && extraOptionsKeys.length == extraOptionsValues.length) {
      (extraOptionsKeys zip extraOptionsValues).toMap
    } else {
      Map[String, String]()
    }

    if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
      val gcpJsonKeyFilePath = ContextSingleton.createPrivateKeyFile(jsonKeyFileContent)
      jobContext.session.conf.set("spark.hadoop.google.cloud.auth.service.account.json.keyfile", gcpJsonKeyFilePath)

      // With dataset sales and table orders, this produces "SELECT * FROM sales.orders LIMIT 10 ".
      val tempQuery = "SELECT * FROM " + bigQueryDataset + "." + bigQueryTable + " LIMIT 10 "

      var dfBuilder = jobContext.session.read.format("bigquery")
        .option("query", tempQuery)
        .option("viewsEnabled", "true")

      if (!extraOptionsMap.isEmpty) {
        dfBuilder = dfBuilder.options(extraOptionsMap)
      }

      // The Spark-side limit(10) also caps the rows after the query's own LIMIT.
      val outDataFrame = dfBuilder.load().limit(10)
      passDataFrameToNextNodesAndExecute(jobContext, outDataFrame)
    } else {
      var dfBuilder = jobContext.session.read.format("bigquery")
        .option("table", bigQueryDataset + "." + bigQueryTable)
        .option("viewsEnabled", "true")

      if (!extraOptionsMap.isEmpty) {
        // Applied last, so an extra "table" or "viewsEnabled" key overrides the values set above.
        dfBuilder = dfBuilder.options(extraOptionsMap)
      }

      val outDataFrame = dfBuilder.load()
      passDataFrameToNextNodesAndExecute(jobContext, outDataFrame)
    }
    logger.info("Finished Executing NodeReadBigQuery.")
  }

  /*
  Describe the output schema of this node based on the node properties.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    val schema = new FireSchema(outputColNames, outputColTypes, outputColFormats)
    schema.setColMLTypes()
    schema
  }

}
