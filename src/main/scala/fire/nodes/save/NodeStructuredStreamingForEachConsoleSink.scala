package fire.nodes.save

import fire.context.JobContext
import fire.nodes.structuredstreaming.NodeStructuredStreamingQuery
import org.apache.spark.sql.{ForeachWriter, Row}

import scala.beans.BeanProperty

/**
 * StructuredStreamingForEachConsoleSink: For each row in streaming data, send it to the console
 **/
class NodeStructuredStreamingForEachConsoleSink() extends NodeStructuredStreamingQuery with Serializable {
  @BeanProperty var outputMode: String = "append"

  // additional constructor
  def this(i: Int, nme: String) = {
    this()
    id = i
    name = nme
  }

  // start the streaming query unless running locally synchronous
  @Override
  override def execute(jobContext: JobContext): Unit = {
    // In local synchronous runs no query is started and nothing is printed.
    if(jobContext.runningOn != JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
      // The query is started but not awaited, so execute returns right away and passes nothing to
      // further nodes.
      dataFrame.writeStream.foreach(new ForeachWriter[Row] {
        // open the datasink, here empty because console output needs no opening
        def open(partitionId: Long, version: Long): Boolean = {
          // return true -> proceed with writing rows
          true
        }

        // writing of a row to the console
        def process(row: Row): Unit = {
          // process runs on executors, so these lines go to executor stdout, not the driver.
          println("Processing " + row)
        }

        // closing the datasink, nothing to release
        def close(errorOrNull: Throwable): Unit = {
        }
      }).outputMode(outputMode)
          .start()
    }
  }
}
