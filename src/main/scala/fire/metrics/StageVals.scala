/*
 * Holds the metrics of one completed stage attempt as built by onStageCompleted, and
 * aggregateMetrics folds a list of these into WorkflowVals. The fields follow the order of the
 * positional constructor call there, so adding or reordering a field means changing that call as
 * well.
 */
package fire.metrics

/**
 * jobGroup is null when the job had no group. The CPU-time fields and shuffleWriteTime are
 * milliseconds converted from nanoseconds. stageDuration is completionTime minus submissionTime,
 * with missing times taken as 0. recordsWritten comes from the lowest-id "number of output rows"
 * accumulable, and details is the stage name plus any detail lines that mention fire.nodes.
 */
private[metrics] case class StageVals(jobId: Int,
                                      jobGroup: String,
                                      stageId: Int,
                                      name: String,
                                      stageAttemptId:Int,
                                      submissionTime: Long,
                                      completionTime: Long,
                                      stageDuration: Long,
                                      numTasks:Int,
                                      executorRunTime:Long,
                                      executorCpuTime:Long,
                                      executorDeserializeTime:Long,
                                      executorDeserializeCpuTime:Long,
                                      resultSerializationTime:Long,
                                      jvmGCTime:Long,
                                      resultSize:Long,
                                      numUpdatedBlockStatuses:Int,
                                      diskBytesSpilled:Long,
                                      memoryBytesSpilled:Long,
                                      peakExecutionMemory:Long,
                                      recordsRead:Long,
                                      bytesRead:Long,
                                      recordsWritten:Long,
                                      bytesWritten:Long,
                                      shuffleFetchWaitTime:Long,
                                      shuffleTotalBytesRead:Long,
                                      shuffleTotalBlocksFetched:Long,
                                      shuffleLocalBlocksFetched:Long,
                                      shuffleRemoteBlocksFetched:Long,
                                      shuffleWriteTime:Long,
                                      shuffleBytesWritten:Long,
                                      shuffleRecordsWritten:Long,
                                      parentIds:Seq[Int],
                                      details:String
                                     )
