/*
 * Immutable value carrying a job id, its cost and a balance in cents.
 */
package cn.brilarel.sd.data

data class CreateAck(val jobId: String, val cost: Int, val balanceCents: Long)
