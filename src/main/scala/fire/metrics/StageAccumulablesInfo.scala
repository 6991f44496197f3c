/*
 * Holds one row for each Long-valued accumulable of a completed stage attempt. onStageCompleted
 * fills it with the stage's job id, timestamps (0 when missing), accumulable id, name and value.
 */
package fire.metrics

private[metrics] case class StageAccumulablesInfo(
                                                   jobId: Int,
                                                   stageId: Int,
                                                   submissionTime: Long,
                                                   completionTime: Long,
                                                   accId: Long,
                                                   name: String,
                                                   value: Long
                                                 )
