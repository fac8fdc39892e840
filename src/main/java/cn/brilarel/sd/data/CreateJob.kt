/*
 * Snapshot of a job's status, progress counts, cost, error and results; finished is true only for
 * done or failed.
 */
package cn.brilarel.sd.data

data class CreateJob(
    val id: String,
    val status: String,
    val stage: String,
    val done: Int,
    val total: Int,
    val cost: Int,
    val error: String?,
    val results: List<CreateResult>,
) {
    /** 任务已结束(done 或 failed)。 */
    val finished: Boolean get() = status == "done" || status == "failed"
}
