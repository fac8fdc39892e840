/*
 * Immutable in-app notification record whose category code maps to a Chinese display label.
 */
package cn.brilarel.sd.data

/**
 * 站内消息 / 通知。
 */
data class NotifyMessage(
    val id: String,
    val code: String,
    val category: String,
    val title: String,
    val body: String,
    val link: String?,
    val read: Boolean,
    val createdAt: Long
) {
    /**
     * Recomputed on each access; any unlisted category, including an empty one, shows 通知.
     */
    val categoryLabel: String
        get() = when (category) {
            "system" -> "系统"
            "ticket" -> "工单"
            "billing" -> "账务"
            "order" -> "订单"
            else -> "通知"
        }
}
