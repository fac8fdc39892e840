/*
 * Declares the page-level actions a bridge host provides; confirmPay suspends until the payment is
 * approved or declined.
 */
package cn.brilarel.sd.ui.web

/**
 * 页面级宿主能力。
 */
interface BridgeHost {
    fun openPage(url: String, title: String)
    fun onLogout()
    fun onLoginNeeded()
    fun close()
    fun setTitle(title: String)
    fun setLoading(visible: Boolean)
    fun toast(text: String)
    suspend fun confirmPay(orderNo: String, amountCents: Long, subject: String): Boolean
}
