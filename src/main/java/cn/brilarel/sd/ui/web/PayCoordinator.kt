/*
 * Turns a suspending payment question into UI state. ask publishes a Request in Compose state and
 * waits on it. approve or reject completes that request's deferred and clears the state.
 */
package cn.brilarel.sd.ui.web

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred

/**
 * 支付确认协调器：把挂起的支付确认请求桥接到 Compose 的对话框内交互。
 * 请求方在 CompletableDeferred.await() 上挂起，
 * 用户点按钮后由 [approve]/[reject] 完成，挂起解除。
 */
internal class PayCoordinator {
    /**
     * Held in Compose state, so a dialog that reads it recomposes when a request appears or
     * clears.
     */
    var current: Request? by mutableStateOf(null)
        private set

    /** 请求用户确认；返回是否同意 */
    suspend fun ask(orderNo: String, amountCents: Long, subject: String): Boolean {
        val d = CompletableDeferred<Boolean>()
        // An earlier request still waiting is declined, so its caller does not hang.
        current?.result?.complete(false)
        current = Request(orderNo, amountCents, subject, d)
        return d.await()
    }

    fun approve() {
        // When no request is pending, this does nothing.
        current?.result?.complete(true)
        current = null
    }

    fun reject() {
        current?.result?.complete(false)
        current = null
    }

    class Request(
        val orderNo: String,
        val amountCents: Long,
        val subject: String,
        val result: CompletableDeferred<Boolean>,
    )
}
