/*
 * Creates a server-side order for a catalog product and stores the returned order as the pending
 * payment.
 */
package cn.brilarel.sd

import cn.brilarel.sd.data.ApiException
import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.data.CatalogProduct
import org.json.JSONObject

/**
 * 为 [product] 下单，成功后把后端返回的订单写入 [pendingPay]；
 * 401 时转去登录，其他错误 toast 提示。
 */
internal suspend fun placeOrder(
    product: CatalogProduct,
    onStartLogin: () -> Unit,
    pendingPay: (PendingPay) -> Unit,
    toast: (String?) -> Unit,
) {
    try {
        // Price is multiplied by 100 and truncated by toLong, so 12.5 becomes 1250 cents.
        val body = JSONObject()
            .put("productId", product.id)
            .put("amountCents", (product.priceFrom!! * 100).toLong())
            .put("subject", product.name)
        val order = Auth.post("/api/v1/orders", body)
        // Missing fields become empty or zero through the opt calls instead of throwing.
        pendingPay(PendingPay(
            orderNo = order.optString("orderNo"),
            // 金额取后端返回值
            amountCents = order.optLong("amountCents"),
            subject = order.optString("subject", product.name),
        ))
    } catch (e: ApiException) {
        // Status 401 hands off to login instead of showing a toast.
        if (e.status == 401) onStartLogin() else toast(e.message)
    } catch (e: Exception) {
        toast(e.message ?: "下单失败")
    }
}
