package fire.metrics

/**
 * One entry per ended task. CPU and shuffle write times are in milliseconds after conversion
 * from nanoseconds. jobGroup is null when the job had no group. schedulerDelay is the part of
 * the duration not spent running, deserializing, serializing the result or fetching it.
 * recordsWritten comes from the output-rows accumulable rather than output metrics.
 */
private[metrics] case class TaskVals(jobId: Int,
                                     jobGroup: String,
                                     stageId: Int,
                                     stageAttemptId: Int,
                                     index: Int,
                                     taskId: Long,
                                     taskType: String,
                                     attemptNumber: Int,
                                     status: String,
                                     launchTime: Long,
                                     finishTime: Long,
                                     duration: Long,
                                     schedulerDelay: Long,
                                     executorId: String,
                                     host: String,
                                     taskLocality: String,
                                     speculative: Boolean,
                                     gettingResultTime: Long,
                                     successful: Boolean,
                                     executorRunTime: Long,
                                     executorCpuTime: Long,
                                     executorDeserializeTime: Long,
                                     executorDeserializeCpuTime: Long,
                                     resultSerializationTime: Long,
                                     jvmGCTime: Long,
                                     resultSize: Long,
                                     numUpdatedBlockStatuses: Int,
                                     diskBytesSpilled: Long,
                                     memoryBytesSpilled: Long,
                                     peakExecutionMemory: Long,
                                     recordsRead: Long,
                                     bytesRead: Long,
                                     recordsWritten: Long,
                                     bytesWritten: Long,
                                     shuffleFetchWaitTime: Long,
                                     shuffleTotalBytesRead: Long,
                                     shuffleTotalBlocksFetched: Long,
                                     shuffleLocalBlocksFetched: Long,
                                     shuffleRemoteBlocksFetched: Long,
                                     shuffleWriteTime: Long,
                                     shuffleBytesWritten: Long,
                                     shuffleRecordsWritten: Long
                                    )
