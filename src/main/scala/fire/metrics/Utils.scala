/*
 * Turns Spark task localities, durations and byte counts into display strings and writes task
 * metrics to standard output. Each formatter works on a single number and picks a unit by checking
 * thresholds from smallest to largest. The printing helpers either hand the work to a listener or
 * print one block of lines per task.
 */
package fire.metrics
import org.apache.spark.scheduler.TaskLocality
import org.apache.spark.scheduler.TaskLocality.TaskLocality
import scala.collection.mutable.ListBuffer

object Utils {
  /**
   * Maps each of the five locality levels to its constant name.
   */
  def encodeTaskLocality(taskLocality: TaskLocality): String = {
    taskLocality match {
      case TaskLocality.PROCESS_LOCAL => "PROCESS_LOCAL"
      case TaskLocality.NODE_LOCAL    => "NODE_LOCAL"
      case TaskLocality.RACK_LOCAL    => "RACK_LOCAL"
      case TaskLocality.NO_PREF       => "NO_PREF"
      case TaskLocality.ANY           => "ANY"
    }
  }

  /**
   * Picks the unit by size, and anything under 100 ms stays in milliseconds. For example, 300 ms
   * gives "0.3 s", 45200 ms gives "45 s", 300000 ms gives "5.0 min" and 5400000 ms (90 minutes)
   * gives "1.5 h".
   */
  def formatDuration(milliseconds: Long): String = {
    if (milliseconds < 100) {
      return "%d ms".format(milliseconds)
    }
    val seconds = milliseconds.toDouble / 1000
    if (seconds < 1) {
      return "%.1f s".format(seconds)
    }
    // Only values from 1 up to 60 seconds reach here, and they print with no decimals.
    if (seconds < 60) {
      return "%.0f s".format(seconds)
    }
    val minutes = seconds / 60
    // One decimal is kept below 10 minutes, and whole minutes are shown from 10 to 60.
    if (minutes < 10) {
      "%.1f min".format(minutes)
    } else if (minutes < 60) {
      "%.0f min".format(minutes)
    } else {
      val hours = minutes / 60
      "%.1f h".format(hours)
    }
  }

  /**
   * Uses binary steps of 1024 and moves to a larger unit only once the count reaches two of it, so
   * 1500 gives "1500 Bytes" while 3072 gives "3.0 KB".
   */
  def formatBytes(bytes: Long): String = {
    val thousand = 1024L
    val million = thousand * thousand
    val billion = thousand * million
    val trillion = thousand * billion
    val (value, unit) =
      if (bytes >= 2 * trillion) {
        (bytes.toDouble / trillion, " TB")
      } else if (bytes >= 2 * billion) {
        (bytes.toDouble / billion, " GB")
      } else if (bytes >= 2 * million) {
        (bytes.toDouble / million, " MB")
      } else if (bytes >= 2 * thousand) {
        (bytes.toDouble / thousand, " KB")
      } else {
        (bytes.toDouble, " Bytes")
      }

    // Plain byte counts are below 2048 here, so the integer conversion fits and prints with no
    // fraction.
    if (unit.equals(" Bytes")) {
      "%d%s".format(value.toInt, unit)
    } else {
      "%.1f%s".format(value, unit)
    }
  }

  /**
   * Prints nothing itself and leaves the work to the listener's aggregateMetrics.
   */
  def printStageMetrics(customWorkflowListener: CustomWorkflowListener): Unit = {

    customWorkflowListener.aggregateMetrics()
  }

  def printTaskMetrics(taskMetricsData: ListBuffer[TaskVals]): Unit = {
    // Writes each field as "name value" on its own line, with a blank line between tasks.
    taskMetricsData.foreach(metrics => {
      println("jobId " + metrics.jobId)
      println("stageId " + metrics.stageId)
      println("stageAttemptId " + metrics.stageAttemptId)
      println("taskType " + metrics.taskType)
      println("taskId " + metrics.taskId)
      println("executorId " + metrics.executorId)
      println("attemptNumber " + metrics.attemptNumber)
      println("host " + metrics.host)
      println("speculative " + metrics.speculative)
      println("status " + metrics.status)

      println("finishTime " + metrics.finishTime)
      println("duration " + metrics.duration)
      println("executorCpuTime " + metrics.executorCpuTime)
      println("executorRunTime " + metrics.executorRunTime)
      println("diskBytesSpilled " + metrics.diskBytesSpilled)
      println("executorDeserializeCpuTime " + metrics.executorDeserializeCpuTime)
      println("executorDeserializeTime " + metrics.executorDeserializeTime)
      println("jvmGCTime " + metrics.jvmGCTime)
      println("memoryBytesSpilled " + metrics.memoryBytesSpilled)
      println("peakExecutionMemory " + metrics.peakExecutionMemory)
      println("resultSerializationTime " + metrics.resultSerializationTime)
      println("resultSize " + metrics.resultSize)
      println("shuffleRecordsWritten " + metrics.shuffleRecordsWritten)
      println("shuffleBytesWritten " + metrics.shuffleBytesWritten)
      println("shuffleWriteTime " + metrics.shuffleWriteTime)
      println("shuffleTotalBytesRead " + metrics.shuffleTotalBytesRead)
      println("shuffleFetchWaitTime " + metrics.shuffleFetchWaitTime)
      println("recordsRead " + metrics.recordsRead)
      println("bytesRead " + metrics.bytesRead)
      println("recordsWritten " + metrics.recordsWritten)
      println("bytesWritten " + metrics.bytesWritten)
      println("outputRecord " + metrics.recordsWritten)

      println()
    })

  }

}
