/*
 * Real-name verification record; label maps status to display text, and any unknown status shows
 * as not verified.
 */
package cn.brilarel.sd.data

data class Realname(
    val status: String,            // pending / approved / rejected
    val kind: String?,
    val name: String?,
    val idNoMasked: String?,
    val rejectReason: String?,
    /** 统一社会信用代码 */
    val creditCode: String? = null,
    /** 法人代表姓名 */
    val legalName: String? = null,
) {
    /**
     * Matching is exact and case-sensitive, so "Approved" falls to the else branch.
     */
    val label: String get() = when (status) {
        "approved" -> "已实名"
        "pending" -> "审核中"
        "rejected" -> "未通过"
        else -> "未实名"
    }
}
