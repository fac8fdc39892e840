/*
 * Charges a pending order to the account balance and reports the result through toast state.
 */
package cn.brilarel.sd

import cn.brilarel.sd.data.ApiException
import cn.brilarel.sd.data.Auth
import org.json.JSONObject

/**
 * 对挂起订单走余额支付：成功后提示并刷新，失败按错误码给出提示。
 */
internal suspend fun payWithBalance(
    pay: PendingPay,
    refreshAfterPay: () -> Unit,
    toast: (String?) -> Unit,
) {
    try {
        Auth.post("/api/v1/orders/${pay.orderNo}/pay", JSONObject().put("channel", "balance"))
        toast("支付成功")
        // Reached only when the POST does not throw, so failures never trigger a refresh.
        refreshAfterPay()
    } catch (e: ApiException) {
        toast(when (e.code) {
            "INSUFFICIENT_BALANCE" -> "余额不足，请先充值"
            "not_authenticated" -> "登录已过期，请重新登录"
            else -> e.message
        })
    } catch (e: Exception) {
        // Non-API failures fall back to a generic message when none is present.
        toast(e.message ?: "支付失败")
    }
}
