package fire.nodes.structuredstreaming

import scala.collection.JavaConverters._
import fire.workflowengine._
import org.apache.spark.sql.{Dataset, ForeachWriter, Row}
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
    val sqlContext=jobContext.session.sqlContext
    // Locally synchronous runs start no streaming query and write nothing to the table.
    if (jobContext.runningOn == fire.context.JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
      return
    } else {
      // The schema is captured outside the writer so that each incoming row can be rebuilt as a
      // one-row DataFrame with the input's columns.
      val schema = dataFrame.schema
      val writer = new ForeachWriter[Row] {
        var finalDataFrame : Dataset[Row] = null
        var first = true
        override def open(partitionId: Long, version: Long): Boolean = {
          true
        }

        override def process(row: Row) = {
          // The first row starts the collected DataFrame and later rows are unioned onto it, so
          // the partition's rows are written by one insert at close.
          if(first) {
            finalDataFrame = sqlContext.createDataFrame(List(row).asJava, schema).repartition(1)
            first = false
          }
          else {
            finalDataFrame = finalDataFrame.union(sqlContext.createDataFrame(List(row).asJava, schema).repartition(1))
          }
        }

        override def close(errorOrNull: Throwable): Unit = {
          // write the collected rows into the Hive table
          finalDataFrame.repartition(1).write.insertInto(databaseName + "." + tableName)
        }
      }

      dataFrame.writeStream.foreach(writer).start()
    }
  }

}
