/*
 * Writes the incoming DataFrame to a Kafka topic, then hands the same DataFrame on to the next
 * nodes. A non-empty triggerInterval starts a streaming append query that fires every that many
 * seconds. An empty one does a one-time batch save instead. Extra Kafka options come from two
 * parallel key and value arrays.
 */
package fire.nodes.structuredstreaming

import fire.workflowengine._
import fire.context.JobContext
import org.apache.spark.sql.streaming.Trigger
import scala.concurrent.duration._
import scala.beans.BeanProperty

class NodeStructuredStreamingKafkaSave() extends NodeStructuredStreaming() {
  @BeanProperty var kafkaBootstrapServers: String = "localhost:9092"
  @BeanProperty var kafkaTopic: String = "spark-topic4"
  @BeanProperty var triggerInterval: String = "60"
  @BeanProperty var awaitTermination: Boolean = false
  @BeanProperty var kafkaParamsKeys: Array[String] = Array("")
  @BeanProperty var kafkaParamsValues: Array[String] = Array("")

  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    // zip pairs keys and values by position and stops at the shorter array. The broker and topic
    // entries are added last, so they replace any user entry with the same key.
    val map = (kafkaParamsKeys zip kafkaParamsValues).toMap +
      ("kafka.bootstrap.servers" -> kafkaBootstrapServers, "topic" -> kafkaTopic)
    val query = if (triggerInterval.nonEmpty) {
      // The value is read as whole seconds, so "60" gives a 60-second trigger. A non-numeric value
      // throws NumberFormatException.
      val triggerDuration = triggerInterval.toInt.seconds
      dataFrame
        .writeStream
        .format("kafka")
        .options(map)
        .trigger(Trigger.ProcessingTime(triggerDuration))
        .outputMode("append")
        .start();
    } else {
      dataFrame.write.format("kafka").options(map).save()
      // A null here means no streaming query was started, so the check below skips waiting.
      null
    }
    if (query != null && awaitTermination) {
      // This blocks until the streaming query stops or fails.
      query.awaitTermination()
    }

    dataFrame.createOrReplaceTempView("temp_table1")

    this.passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame)

  }

  /**
   * The output schema is the same as the input schema.
   *
   * @param workflow
   * @param inputSchema - the schema of the incoming data.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    inputSchema
  }
}
