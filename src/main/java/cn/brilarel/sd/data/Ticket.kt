/*
 * A support ticket with its conversation, and one reply in it.
 */
package cn.brilarel.sd.data

data class Ticket(
    val ticketNo: String,
    val title: String,
    val kind: String,
    val status: String,
    val detail: String?,
    val assignee: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val replies: List<TicketReply>,
) {
    val kindLabel: String get() = when (kind) {
        "support" -> "技术支持"
        "delivery" -> "交付"
        "after_sale" -> "售后"
        "refund_menu" -> "退款"
        "warranty" -> "质保"
        else -> "工单"
    }

    val statusLabel: String get() = when (status) {
        "closed" -> "已关闭"
        "processing" -> "处理中"
        "waiting" -> "待回复"
        else -> "待处理"
    }
}

/** fromStaff is true for a reply written by support staff, false for the user's own. */
data class TicketReply(val content: String, val createdAt: Long, val fromStaff: Boolean)
