/*
 * Holds one invoice record and turns its raw status code into a Chinese display label.
 */
package cn.brilarel.sd.data

/** 开票项。status: issued 已开具 / rejected 已驳回 / 其余为审核中。 */
data class Invoice(
    val invoiceNo: String,
    val title: String,
    val taxNo: String?,
    val kind: String,
    val amountCents: Long,
    val email: String?,
    val status: String,
    val rejectReason: String?,
    val createdAt: Long,
    val issuedAt: Long?
) {
    /**
     * Unknown or empty codes fall through to the under-review label.
     */
    val statusLabel: String get() = when (status) {
        "issued" -> "已开具"
        "rejected" -> "已驳回"
        else -> "审核中"
    }
}
