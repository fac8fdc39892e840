/*
 * Draws one reply as a Bubble with its content, its time and the staff flag.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.brilarel.sd.data.Ticket
import cn.brilarel.sd.data.TicketReply

/** 消息气泡列表项；客服回复显示处理人（无则显示默认名），用户回复显示 "我"。 */
internal class TicketDetailReplyItem(
    private val items: List<TicketReply>,
    private val ticket: Ticket,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val r = items[index]
        // Every staff reply is labelled with the ticket's assignee rather than a per-reply author,
        // and falls back to the default name when that is null; the user's own replies show "我".
        Bubble(
            r.content,
            r.createdAt,
            r.fromStaff,
            if (r.fromStaff) (ticket.assignee ?: "示例客服") else "我",
        )
    }
}
