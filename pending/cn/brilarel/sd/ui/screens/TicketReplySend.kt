/*
 * Sends a reply; on success it swaps in the ticket that PlatformRepo returns and empties the
 * draft, while a failure leaves both unchanged.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.runtime.MutableState

import cn.brilarel.sd.data.PlatformRepo
import cn.brilarel.sd.data.Ticket

/** TicketDetail 的回复发送协程体；成功时更新工单并清空草稿。 */
internal class TicketReplySend(
    private val ticketNo: String,
    private val content: String,
    private val ticket: MutableState<Ticket?>,
    private val draft: MutableState<String>,
    private val sending: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        runCatching { PlatformRepo.replyTicket(ticketNo, content) }.onSuccess {
            ticket.value = it
            draft.value = ""
        }
        // This runs on both outcomes, so sending always ends as false.
        sending.value = false
    }
}
