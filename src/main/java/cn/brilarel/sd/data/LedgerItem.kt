package cn.brilarel.sd.data

/** 账本流水条目 */
data class LedgerItem(
    val id: Long,
    val title: String,
    val direction: String,
    val amountCents: Long,
    val balanceAfter: Long,
    val kind: String,
    val createdAt: Long
)
