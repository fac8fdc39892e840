/*
 * Wraps the platform's notification, ticket, recharge, payment and invoice HTTP endpoints as
 * suspend calls. Each method builds a query string or JSON body, sends it through Auth.get or
 * Auth.post, and turns the JSON reply into model objects with PlatformParse. The object keeps no
 * state of its own. Only unreadCount catches failures; every other call lets Auth's exceptions
 * reach the caller.
 */
package cn.brilarel.sd.data

import org.json.JSONObject
import java.net.URLEncoder

object PlatformRepo {

    // ---- 消息通知 ----
    /** 未读消息条数（一次轻量 inbox 汇总），失败时返回 0 */
    suspend fun unreadCount(): Int = runCatching {
        // limit=1 keeps the reply small, since only its "unread" field is read; an exception or a
        // missing field both give 0.
        Auth.get("/api/v1/notify/inbox?limit=1").optInt("unread", 0)
    }.getOrDefault(0)
    suspend fun inbox(limit: Int = 30, unreadOnly: Boolean = false): Pair<List<NotifyMessage>, Int> {
        val o = Auth.get("/api/v1/notify/inbox?limit=$limit${if (unreadOnly) "&unread=1" else ""}")
        // The unread total comes from the same reply, separate from how many messages limit let
        // into the list.
        return PlatformParse.list(o).map(PlatformParse::message) to o.optInt("unread", 0)
    }
    suspend fun markRead(id: String) {
        // markRead and markAllRead share one endpoint, and the body carries either an id or
        // all=true.
        Auth.post("/api/v1/notify/read", JSONObject().put("id", id))
    }
    suspend fun markAllRead() {
        Auth.post("/api/v1/notify/read", JSONObject().put("all", true))
    }

    // ---- 工单 ----
    suspend fun tickets(status: String? = null): List<Ticket> {
        // A null status adds no query, so the request has no status filter.
        val q = status?.let { "?status=$it" } ?: ""
        return PlatformParse.list(Auth.get("/api/v1/order/tickets$q")).map(PlatformParse::ticket)
    }
    suspend fun ticket(ticketNo: String): Ticket =
        PlatformParse.ticket(Auth.get("/api/v1/order/tickets/$ticketNo"))
    suspend fun createTicket(title: String, detail: String? = null, kind: String = "support", orderNo: String? = null): Ticket {
        val body = JSONObject().put("title", title).put("kind", kind)
        // A blank detail is left out rather than sent empty, while orderNo is sent whenever it is
        // non-null, even if blank.
        detail?.takeIf { it.isNotBlank() }?.let { body.put("detail", it) }
        orderNo?.let { body.put("orderNo", it) }
        return PlatformParse.ticket(Auth.post("/api/v1/order/tickets", body))
    }
    suspend fun replyTicket(ticketNo: String, content: String): Ticket =
        PlatformParse.ticket(Auth.post("/api/v1/order/tickets/$ticketNo/reply", JSONObject().put("content", content)))

    // ---- 充值 ----
    suspend fun recharges(limit: Int = 20): List<Recharge> =
        PlatformParse.list(Auth.get("/api/v1/billing/recharges?limit=$limit")).map(PlatformParse::recharge)
    /** amountCents 为分；返回创建的充值单 */
    suspend fun createRecharge(amountCents: Long, channel: String = "alipay"): Recharge =
        PlatformParse.recharge(Auth.post("/api/v1/billing/recharge", JSONObject().put("amountCents", amountCents).put("channel", channel)))

    /** 确认充值单入账 */
    suspend fun confirmRecharge(rechargeNo: String): Recharge =
        PlatformParse.recharge(Auth.post("/api/v1/billing/recharge/$rechargeNo/confirm", JSONObject()))

    // ---- 拉起支付 ----
    suspend fun launchPay(bizType: String, bizNo: String, channel: String, returnUrl: String? = null): String {
        val body = JSONObject().put("bizType", bizType).put("bizNo", bizNo).put("channel", channel)
        returnUrl?.takeIf { it.isNotBlank() }?.let { body.put("returnUrl", it) }
        // optString gives "" when payUrl is absent, so callers get an empty string instead of an
        // exception.
        return Auth.post("/api/v1/pay/launch", body).optString("payUrl")
    }
    /** 查支付结果：返回 status 字段 */
    suspend fun payStatus(no: String): String =
        Auth.get("/api/v1/pay/status?no=" + URLEncoder.encode(no, "UTF-8")).optString("status")

    // ---- 发票 ----
    suspend fun invoices(limit: Int = 30): List<Invoice> =
        PlatformParse.list(Auth.get("/api/v1/billing/invoices?limit=$limit")).map(PlatformParse::invoice)
    /**
     * amountCents is in cents, e.g. 1999 for 19.99; taxNo and email are left out when null or
     * blank.
     */
    suspend fun applyInvoice(title: String, kind: String, taxNo: String?, email: String?, amountCents: Long): Invoice {
        val body = JSONObject().put("title", title).put("kind", kind).put("amountCents", amountCents)
        taxNo?.takeIf { it.isNotBlank() }?.let { body.put("taxNo", it) }
        email?.takeIf { it.isNotBlank() }?.let { body.put("email", it) }
        return PlatformParse.invoice(Auth.post("/api/v1/billing/invoices", body))
    }
}
