/*
 * Immutable order record, with the amount in integer cents and the status code mapped to a Chinese
 * label.
 */
package cn.brilarel.sd.data

/**
 * 订单记录。
 */
data class Order(
    val orderNo: String,
    val productName: String,
    val amountCents: Long,
    val status: String,
    val channel: String?,
    val bizLine: String,
    val createdAt: Long,
    val productId: String? = null
) {
    /**
     * Unknown status codes are shown unchanged, unlike the generic fallback in
     * NotifyMessage.categoryLabel.
     */
    val statusLabel: String
        get() = when (status) {
            "pending" -> "待支付"
            "paid" -> "已支付"
            "closed" -> "已关闭"
            "refunding" -> "退款中"
            "refunded" -> "已退款"
            else -> status
        }
}
