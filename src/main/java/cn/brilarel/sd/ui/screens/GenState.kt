/*
 * Models a generation task's lifecycle: idle, submitting, running with progress, then done with
 * results and cost, or failed.
 */
package cn.brilarel.sd.ui.screens

import cn.brilarel.sd.data.CreateResult

// 生成任务的各个状态。
sealed interface GenState {
    data object Idle : GenState
    data object Submitting : GenState
    data class Running(val done: Int, val total: Int, val stage: String) : GenState
    data class Done(val results: List<CreateResult>, val cost: Int) : GenState
    data class Failed(val message: String) : GenState
}
