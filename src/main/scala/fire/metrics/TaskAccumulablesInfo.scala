/*
 * Holds one row for each Long-valued accumulable that a finished task reported, written by
 * onTaskEnd. Here submissionTime holds the task's launch time and finishTime its finish time, both
 * taken from TaskInfo.
 */
package fire.metrics

private[metrics] case class TaskAccumulablesInfo(
                                                  jobId:Int,
                                                  stageId: Int,
                                                  taskId: Long,
                                                  submissionTime: Long,
                                                  finishTime: Long,
                                                  accId: Long,
                                                  name: String,
                                                  value: Long
                                                )
