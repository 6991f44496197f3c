/*
 * Gathers Spark execution metrics as a SparkListener and turns them into one workflow summary.
 * onJobStart maps each stage id to its job id and, when one is set, its job group.
 * onStageCompleted and onTaskEnd look those maps up, so a job's start event has to be handled
 * before the events of its stages and tasks. Each completed stage attempt appends a StageVals row
 * plus StageAccumulablesInfo rows, and each ended task appends TaskVals and TaskAccumulablesInfo
 * rows to shared buffers. createOutputMetrics checks for at least one stage row, folds the rows
 * through aggregateMetrics into WorkflowVals and copies that into an OutputMetrics; the companion
 * object holds one shared instance.
 */
package fire.metrics

import fire.output._

import scala.collection.mutable.{HashMap, ListBuffer}

import org.apache.spark.executor.TaskMetrics
import org.apache.spark.scheduler._

class CustomWorkflowListener() extends SparkListener {

  /**
   * Rows are appended in event order by onStageCompleted (stage rows and their accumulables) and
   * onTaskEnd (task rows and their accumulables). No code in this class removes entries, so one
   * instance keeps every stage and task it has seen, and aggregateMetrics totals all of them.
   */
  val stageMetricsData = ListBuffer.empty[StageVals]
  val taskMetricsData = ListBuffer.empty[TaskVals]
  val taskaccumulablesMetricsData = ListBuffer.empty[TaskAccumulablesInfo]
  val accumulablesMetricsData = ListBuffer.empty[StageAccumulablesInfo]

  /**
   * Filled by onJobStart and read with apply in the stage and task callbacks, so a stageId missing
   * here makes those callbacks throw NoSuchElementException. When a later job lists a stageId that
   * is already present, its jobId replaces the earlier one.
   */
  val StageIdtoJobId = new HashMap[Int, Int]
  /**
   * Has entries only for stages whose job ran under a job group; the callbacks check contains and
   * use null for every other stage.
   */
  val StageIdtoJobGroup = new HashMap[Int, String]

  /**
   * Must run before any stage or task of the job is reported, because the later callbacks resolve
   * jobId and group by stageId from the maps filled here.
   */
  override def onJobStart(jobStart: SparkListenerJobStart) {
    jobStart.stageIds.foreach(stageId => StageIdtoJobId += (stageId -> jobStart.jobId) )
    // Reads the group id that SparkContext.setJobGroup stores as a local property; it is null when
    // no group was set, and then no group entries are added.
    val group = jobStart.properties.getProperty("spark.jobGroup.id")
    if (group != null) {
      jobStart.stageIds.foreach(stageId => StageIdtoJobGroup += (stageId -> group))
    }
  }

  /**
   * Builds one StageVals row for each completed stage attempt from the stage's aggregated
   * TaskMetrics, then one StageAccumulablesInfo for each accumulable whose value is a Long. A
   * retried stage completes again with a higher attemptNumber and appends a second row.
   */
  override def onStageCompleted(stageCompleted: SparkListenerStageCompleted) {
    val stageInfo = stageCompleted.stageInfo
    val taskMetrics: TaskMetrics = stageInfo.taskMetrics

    // Throws NoSuchElementException if onJobStart never mapped this stageId.
    val jobId:Int             = StageIdtoJobId(stageInfo.stageId)
    val group:String          = if (StageIdtoJobGroup.contains(stageInfo.stageId)) StageIdtoJobGroup(stageInfo.stageId) else null
    val stageId:Int           = stageInfo.stageId
    val name:String           = stageInfo.name
    val attemptId:Int         = stageInfo.attemptNumber
    // Missing times become 0. For example, completion 5000 with no submission time gives
    // stageDuration 5000 - 0 = 5000, and a stage lacking both times gives 0.
    val submissionTime:Long   = stageInfo.submissionTime.getOrElse(0L)
    val completionTime:Long   = stageInfo.completionTime.getOrElse(0L)
    val stageDuration:Long    = stageInfo.completionTime.getOrElse(0L) - stageInfo.submissionTime.getOrElse(0L)
    val numTasks:Int          = stageInfo.numTasks
    // Run, deserialize, result-serialization and GC times are already in milliseconds and are kept
    // as they are.
    val executorRunTime:Long  = taskMetrics.executorRunTime
    // Spark reports CPU time in nanoseconds, and dividing by 1,000,000 gives whole milliseconds
    // with truncation: 2,345,678,901 ns becomes 2345 ms. The same conversion applies to
    // executorDeserializeCpuTime and to shuffle writeTime below.
    val executorCpuTime:Long  = taskMetrics.executorCpuTime / (1000 * 1000)
    val executorDeserializeTime:Long    = taskMetrics.executorDeserializeTime
    val executorDeserializeCpuTime:Long = taskMetrics.executorDeserializeCpuTime / (1000 * 1000)
    val resultSerializationTime:Long    = taskMetrics.resultSerializationTime
    val jvmGCTime:Long              = taskMetrics.jvmGCTime
    val resultSize:Long             = taskMetrics.resultSize
    // Counts the block status updates instead of adding up their sizes.
    val numUpdatedBlockStatuses:Int = taskMetrics.updatedBlockStatuses.length
    val diskBytesSpilled:Long       = taskMetrics.diskBytesSpilled
    val memoryBytesSpilled:Long     = taskMetrics.memoryBytesSpilled
    val peakExecutionMemory:Long    = taskMetrics.peakExecutionMemory
    val recordsRead:Long            = taskMetrics.inputMetrics.recordsRead
    val bytesRead:Long              = taskMetrics.inputMetrics.bytesRead
    // value of the "number of output rows" accumulable with the lowest id
    val recordsWritten:Long         = stageInfo.accumulables.values.toList
      .filter(_.name.get == "number of output rows")
      .map(c => (c.id, c.value.get.asInstanceOf[Long]))
      .sortBy(_._1).map(_._2)
      .lift(0)
      .getOrElse(0L)
    val bytesWritten:Long           = taskMetrics.outputMetrics.bytesWritten
    val shuffleFetchWaitTime:Long   = taskMetrics.shuffleReadMetrics.fetchWaitTime
    val shuffleTotalBytesRead:Long  = taskMetrics.shuffleReadMetrics.totalBytesRead
    val shuffleTotalBlocksFetched:Long  = taskMetrics.shuffleReadMetrics.totalBlocksFetched
    val shuffleLocalBlocksFetched:Long  = taskMetrics.shuffleReadMetrics.localBlocksFetched
    val shuffleRemoteBlocksFetched:Long = taskMetrics.shuffleReadMetrics.remoteBlocksFetched
    val shuffleWriteTime:Long         = taskMetrics.shuffleWriteMetrics.writeTime / (1000 * 1000)
    val shuffleBytesWritten:Long      = taskMetrics.shuffleWriteMetrics.bytesWritten
    val shuffleRecordsWritten:Long    = taskMetrics.shuffleWriteMetrics.recordsWritten
    // Ids of the stages this stage depends on; aggregateMetrics prints them joined with commas.
    val parentIds                     = stageInfo.parentIds
    // stage name followed by the detail lines that mention fire.nodes
    var details = stageInfo.name
    val stageDetails = stageInfo.details.split("\n")
    // If the details have three lines and only the second mentions fire.nodes, the result is the
    // name, a newline, then that line. If no line matches, details stays the bare stage name.
    for (l <- 0 until stageDetails.length){
      if ( stageDetails(l).contains("fire.nodes")){
        details = details +"\n"+ stageDetails(l)
      }
    }

    // The arguments are positional and must follow the StageVals field order exactly; swapping two
    // Long values would still compile but would put each value under the wrong field.
    val currentStage = StageVals(jobId, group, stageId, name, attemptId, submissionTime, completionTime, stageDuration, numTasks,
      executorRunTime, executorCpuTime, executorDeserializeTime, executorDeserializeCpuTime,
      resultSerializationTime, jvmGCTime, resultSize, numUpdatedBlockStatuses,
      diskBytesSpilled, memoryBytesSpilled, peakExecutionMemory,
      recordsRead, bytesRead, recordsWritten, bytesWritten,
      shuffleFetchWaitTime, shuffleTotalBytesRead, shuffleTotalBlocksFetched,
      shuffleLocalBlocksFetched, shuffleRemoteBlocksFetched,
      shuffleWriteTime, shuffleBytesWritten, shuffleRecordsWritten, parentIds, details)

    stageMetricsData += currentStage

    // stageInfo.accumulables maps each accumulable id to its info, and that key becomes accId. A
    // missing value is stored as 0 and a missing name as an empty string.
    stageInfo.accumulables.foreach { acc =>
      try {

        val value = acc._2.value.getOrElse(0L).asInstanceOf[Long]
        val name = acc._2.name.getOrElse("")

        accumulablesMetricsData += StageAccumulablesInfo(
          jobId,
          stageInfo.stageId,
          stageInfo.submissionTime.getOrElse(0L),
          stageInfo.completionTime.getOrElse(0L),
          acc._1,
          name,
          value)
      }
      catch {
        // Any value that is not a Long fails the unboxing cast; that accumulable is skipped and
        // the loop continues with the next one.
        case e: ClassCastException => None
      }
    }
  }

  /**
   * Records one TaskVals row for each finished task, failed ones included, then one
   * TaskAccumulablesInfo for each Long-valued accumulable the task reported.
   */
  override def onTaskEnd(taskEnd: SparkListenerTaskEnd) {
    val taskInfo = taskEnd.taskInfo
    val taskMetrics = taskEnd.taskMetrics
    // Spark sends no metrics (null) for some failed tasks; their counters are recorded as 0.
    def m(f: TaskMetrics => Long): Long = if (taskMetrics == null) 0L else f(taskMetrics)

    // A gettingResultTime of 0 means the task never entered the getting-result phase, so the fetch
    // time is 0. Otherwise the fetch time runs up to finish: a start of 1,000 and a finish of
    // 1,250 give 250 ms.
    val gettingResultTime = if (taskInfo.gettingResultTime == 0L) 0L else taskInfo.finishTime - taskInfo.gettingResultTime
    val duration = taskInfo.finishTime - taskInfo.launchTime

    // Throws NoSuchElementException if onJobStart never mapped this stageId.
    val jobId:Int = StageIdtoJobId(taskEnd.stageId)
    val group     = if (StageIdtoJobGroup.contains(taskEnd.stageId)) StageIdtoJobGroup(taskEnd.stageId) else null

    val accumulableInfoList = taskEnd.taskInfo.accumulables

    // Of the accumulables named "number of output rows", the one with the lowest id supplies the
    // value. For example, ids 7 (value 100) and 12 (value 40) give 100, and no match gives 0.
    val recordsWritten = accumulableInfoList.filter(_.name.get == "number of output rows")
      .map(c => (c.id, c.value.get.asInstanceOf[Long]))
      .sortBy(_._1).map(_._2)
      .lift(0)
      .getOrElse(0L)

    // The constructor is positional, so the order must match TaskVals. The max(0, ...) argument is
    // what remains of the duration after taking away run, deserialize, result-serialization and
    // result-fetch time, and it never goes below 0. For example, a duration of 500 with run 300,
    // deserialize 50, serialization 10 and fetch 40 leaves 100. With null metrics, the value is
    // the duration minus the fetch time.
    val currentTask = new TaskVals(
      jobId,
      group,
      taskEnd.stageId,
      taskEnd.stageAttemptId,
      taskInfo.index,
      taskInfo.taskId,
      taskEnd.taskType,
      taskInfo.attemptNumber,
      taskInfo.status,
      taskInfo.launchTime,
      taskInfo.finishTime,
      duration,
      math.max(0, duration - m(_.executorRunTime) - m(_.executorDeserializeTime) -
        m(_.resultSerializationTime) - gettingResultTime),
      taskInfo.executorId,
      taskInfo.host,
      Utils.encodeTaskLocality(taskInfo.taskLocality),
      taskInfo.speculative,
      gettingResultTime,
      taskInfo.successful,
      m(_.executorRunTime),
      m(_.executorCpuTime) / (1000 * 1000),
      m(_.executorDeserializeTime),
      m(_.executorDeserializeCpuTime) / (1000 * 1000),
      m(_.resultSerializationTime),
      m(_.jvmGCTime),
      m(_.resultSize),
      m(_.updatedBlockStatuses.length).toInt,
      m(_.diskBytesSpilled),
      m(_.memoryBytesSpilled),
      m(_.peakExecutionMemory),
      m(_.inputMetrics.recordsRead),
      m(_.inputMetrics.bytesRead),
      recordsWritten,
      m(_.outputMetrics.bytesWritten),
      m(_.shuffleReadMetrics.fetchWaitTime),
      m(_.shuffleReadMetrics.totalBytesRead),
      m(_.shuffleReadMetrics.totalBlocksFetched),
      m(_.shuffleReadMetrics.localBlocksFetched),
      m(_.shuffleReadMetrics.remoteBlocksFetched),
      m(_.shuffleWriteMetrics.writeTime) / (1000 * 1000),
      m(_.shuffleWriteMetrics.bytesWritten),
      m(_.shuffleWriteMetrics.recordsWritten))

    taskMetricsData += currentTask


    // Uses the same Long-only filtering as the stage loop. The task's launch time goes into the
    // submissionTime field of TaskAccumulablesInfo.
    taskInfo.accumulables.foreach { acc =>
      try {
        val value = acc.value.getOrElse(0L).asInstanceOf[Long]
        val name = acc.name.getOrElse("")

        taskaccumulablesMetricsData += TaskAccumulablesInfo(
          jobId,
          taskEnd.stageId,
          taskInfo.taskId,
          taskInfo.launchTime,
          taskInfo.finishTime,
          acc.id,
          name,
          value)
      }
      catch {
        case e: ClassCastException => None
      }
    }
  }

  /**
   * Folds all stage rows into one WorkflowVals. Counts and times are summed, resultSize and
   * peakExecutionMemory take the largest single-stage value, and submission and completion take
   * the earliest and latest timestamps. It needs at least one stage row, because min and max on an
   * empty buffer throw; createOutputMetrics checks this before calling it.
   */
  def aggregateMetrics() : WorkflowVals = {
    val numStages:Int = stageMetricsData.length
    // Each retried attempt added its own row, so the tasks and times of that stage are counted
    // again in these totals.
    val numTasks:Int = stageMetricsData.map(_.numTasks).sum
    val submissionTime:Long = stageMetricsData.map(_.submissionTime).min
    val completionTime:Long = stageMetricsData.map(_.completionTime).max
    // Wall-clock span across all stages. Stages running 100–300 and 250–400 give 400 - 100 = 300,
    // even though their durations add up to 350.
    val elapsedTime:Long = stageMetricsData.map(_.completionTime).max - stageMetricsData.map(_.submissionTime).min
    val duration:Long = stageMetricsData.map(_.stageDuration).sum
    val executorRunTime:Long = stageMetricsData.map(_.executorRunTime).sum
    val executorCpuTime:Long = stageMetricsData.map(_.executorCpuTime).sum
    val executorDeserializeTime:Long = stageMetricsData.map(_.executorDeserializeTime).sum
    val executorDeserializeCpuTime:Long = stageMetricsData.map(_.executorDeserializeCpuTime).sum
    val resultSerializationTime:Long = stageMetricsData.map(_.resultSerializationTime).sum
    val jvmGCTime:Long = stageMetricsData.map(_.jvmGCTime).sum
    val shuffleFetchWaitTime:Long = stageMetricsData.map(_.shuffleFetchWaitTime).sum
    val shuffleWriteTime:Long = stageMetricsData.map(_.shuffleWriteTime).sum
    val resultSize:Long = stageMetricsData.map(_.resultSize).max
    val numUpdatedBlockStatuses:Int = stageMetricsData.map(_.numUpdatedBlockStatuses).sum
    val diskBytesSpilled:Long =stageMetricsData.map(_.diskBytesSpilled).sum
    val memoryBytesSpilled:Long = stageMetricsData.map(_.memoryBytesSpilled).sum
    val peakExecutionMemory:Long = stageMetricsData.map(_.peakExecutionMemory).max
    val recordsRead:Long = stageMetricsData.map(_.recordsRead).sum
    val bytesRead:Long = stageMetricsData.map(_.bytesRead).sum
    val recordsWritten:Long = stageMetricsData.map(_.recordsWritten).sum
    val bytesWritten:Long = stageMetricsData.map(_.bytesWritten).sum
    val shuffleTotalBytesRead:Long=stageMetricsData.map(_.shuffleTotalBytesRead).sum
    val shuffleTotalBlocksFetched:Long = stageMetricsData.map(_.shuffleTotalBlocksFetched).sum
    val shuffleLocalBlocksFetched:Long = stageMetricsData.map(_.shuffleLocalBlocksFetched).sum
    val shuffleRemoteBlocksFetched:Long = stageMetricsData.map(_.shuffleRemoteBlocksFetched).sum
    val shuffleBytesWritten:Long = stageMetricsData.map(_.shuffleBytesWritten).sum
    val shuffleRecordsWritten:Long = stageMetricsData.map(_.shuffleRecordsWritten).sum

    // Prints a short summary of each stage row to standard output, in the order the stages
    // completed.
    for( i <- 0 until stageMetricsData.length){
      val stage = stageMetricsData.toList(i)
      println("jobGroup: " + stage.jobGroup)
      println("jobId: " + stage.jobId)
      println("stageId: "+ stage.stageId)
      println("stageAttemptId: " + stage.stageAttemptId)
      println("name: " + stage.name)
      println("details: " + stage.details)
      println("parentIds: " + stage.parentIds.mkString(","))
      println("recordsRead: " +stage.recordsRead)
      println("recordsWritten: " + stage.recordsWritten +" \n" )
    }
    // Positional call in which elapsedTime is the fifth argument and fills WorkflowVals.duration.
    // The workflow duration is therefore the wall-clock span, not the sum of stage durations.
    WorkflowVals(numStages, numTasks, submissionTime, completionTime, elapsedTime,
      executorRunTime, executorCpuTime, executorDeserializeTime,executorDeserializeCpuTime,
      resultSerializationTime, jvmGCTime, resultSize,
      numUpdatedBlockStatuses, diskBytesSpilled, memoryBytesSpilled, peakExecutionMemory,
      recordsRead, bytesRead, recordsWritten, bytesWritten,
      shuffleFetchWaitTime, shuffleTotalBytesRead, shuffleTotalBlocksFetched,
      shuffleLocalBlocksFetched, shuffleRemoteBlocksFetched,
      shuffleWriteTime, shuffleBytesWritten, shuffleRecordsWritten
    )
  }

  /**
   * Returns null when no stage has completed yet, which also keeps aggregateMetrics from running
   * on an empty buffer; callers must handle the null.
   */
  def createOutputMetrics(): OutputMetrics = {
    if (stageMetricsData.length == 0){
      return null
    }

    val workflowVals: WorkflowVals = aggregateMetrics()

    val outputMetrics: OutputMetrics = new OutputMetrics
    outputMetrics.numStages = workflowVals.numStages
    outputMetrics.numTasks = workflowVals.numTasks
    outputMetrics.submissionTime = workflowVals.submissionTime
    outputMetrics.completionTime = workflowVals.completionTime
    outputMetrics.duration_In_Ms = workflowVals.duration
    outputMetrics.executorRunTime_In_Ms = workflowVals.executorRunTime
    outputMetrics.executorCpuTime_In_Ms = workflowVals.executorCpuTime
    outputMetrics.executorDeserializeTime_In_Ms = workflowVals.executorDeserializeTime
    outputMetrics.executorDeserializeCpuTime_In_Ms = workflowVals.executorDeserializeCpuTime
    outputMetrics.resultSerializationTime_In_Ms = workflowVals.resultSerializationTime
    outputMetrics.jvmGCTime_In_Ms = workflowVals.jvmGCTime
    outputMetrics.resultSize_In_Bytes = workflowVals.resultSize
    outputMetrics.numUpdatedBlockStatuses = workflowVals.numUpdatedBlockStatuses
    outputMetrics.diskBytesSpilled_In_Bytes = workflowVals.diskBytesSpilled
    outputMetrics.memoryBytesSpilled_In_Bytes = workflowVals.memoryBytesSpilled
    outputMetrics.peakExecutionMemory_In_Bytes = workflowVals.peakExecutionMemory
    outputMetrics.recordsRead = workflowVals.recordsRead
    outputMetrics.bytesRead_In_Bytes = workflowVals.bytesRead
    outputMetrics.recordsWritten = workflowVals.recordsWritten
    outputMetrics.bytesWritten = workflowVals.bytesWritten
    outputMetrics.shuffleFetchWaitTime_In_Ms = workflowVals.shuffleFetchWaitTime
    outputMetrics.shuffleTotalBytesRead_In_Bytes = workflowVals.shuffleTotalBytesRead
    outputMetrics.shuffleTotalBlocksFetched = workflowVals.shuffleTotalBlocksFetched
    outputMetrics.shuffleLocalBlocksFetched = workflowVals.shuffleLocalBlocksFetched
    outputMetrics.shuffleRemoteBlocksFetched = workflowVals.shuffleRemoteBlocksFetched
    outputMetrics.shuffleWriteTime_In_Ms = workflowVals.shuffleWriteTime
    outputMetrics.shuffleBytesWritten_In_Bytes = workflowVals.shuffleBytesWritten
    outputMetrics.shuffleRecordsWritten = workflowVals.shuffleRecordsWritten

    outputMetrics
  }

  def createOutputStageMetrics(): Unit = {
    val StageIdtoStageAttemptId:HashMap[Int,Int] = new HashMap[Int, Int]
    val StageIdtoValue:HashMap[Int,String] = new HashMap[Int, String]

    val numStages:Int = stageMetricsData.length
    for( i <- 0 until numStages) {
      val stage = stageMetricsData(i)
      val stageAttemptId = stage.stageAttemptId
      val stageId = stage.stageId
      if (StageIdtoStageAttemptId.getOrElse(stageId, -1) == -1) {
        StageIdtoStageAttemptId += ( stageId -> stageAttemptId)
        val tmp = "recordsRead: " + stage.recordsRead + ", " + "recordsWritten: " + stage.recordsWritten
        StageIdtoValue += ( stageId -> tmp)
      }else if(stageAttemptId > StageIdtoStageAttemptId.getOrElse(stageId, -1)){
        StageIdtoStageAttemptId += ( stageId -> stageAttemptId)
        val tmp = "recordsRead: " + stage.recordsRead + ", " + "recordsWritten: " + stage.recordsWritten
        StageIdtoValue += ( stageId -> tmp)
      }
    }
  }
}

/**
 * Shared slot for one listener instance. It stays null until other code assigns it, so anything
 * reading it has to check for null.
 */
object CustomWorkflowListener{

  var customWorkflowListener:CustomWorkflowListener = null

}
