/*
 * Whole-workflow totals built by aggregateMetrics and copied field by field into OutputMetrics by
 * createOutputMetrics. Most fields are sums over the stage rows. resultSize and
 * peakExecutionMemory are the largest stage values, and submissionTime and completionTime are the
 * earliest and latest stage timestamps. The duration field receives the wall-clock span from the
 * earliest submission to the latest completion, not the sum of the stage durations.
 */
package fire.metrics

private[metrics] case class WorkflowVals(numStages: Int,
                              numTasks: Int,
                              submissionTime:Long,
                              completionTime:Long,
                              duration:Long,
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
                              shuffleRecordsWritten:Long
                             )
