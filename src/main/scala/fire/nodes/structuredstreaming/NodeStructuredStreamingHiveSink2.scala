package fire.nodes.structuredstreaming

import fire.workflowengine._
import org.apache.spark.sql.{Dataset, Row}
import fire.context.JobContext
import scala.beans.BeanProperty

class NodeStructuredStreamingHiveSink2 () extends Node with Serializable {

  @BeanProperty var databaseName : String = ""
  @BeanProperty var tableName : String = ""

  def this(i:Int, nm:String) {
    this()
    id=i
    name=nm
  }

  override def canRunSynchronous(): Boolean = false;
  @Override
  override def execute(jobContext: JobContext): Unit = {
    // Locally synchronous runs start no streaming query and write nothing to the table.
    if (jobContext.runningOn == fire.context.JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
      return
    } else {
      // Each micro-batch is inserted into the Hive table by one write on the driver: a writer
      // running in the tasks has no SparkSession to write with.
      dataFrame.writeStream.foreachBatch { (batch: Dataset[Row], batchId: Long) =>
        batch.repartition(1).write.insertInto(databaseName + "." + tableName)
      }.start()
    }
  }

}
