/*
 * Stand-in for the vendor's back-end state (sign-in codes and tokens, account, orders, wallet and
 * ledger, recharges and the payment provider, invoices, tickets, inbox, leads, real-name, AI create
 * jobs, app versions, boot and crash records), used by tests and the README start; not the real
 * service. Everything lives in memory, seeded with one demo account; every answer is computed from
 * the request and this state. All public members are synchronized on the instance.
 */
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64

/** An error answered as {"error","error_description"} plus [extra] fields, with [status]. */
class StubError(val status: Int, val code: String, val desc: String, private val extra: JSONObject? = null) :
    RuntimeException(desc) {
    fun body(): JSONObject = JSONObject(extra?.toString() ?: "{}").put("error", code).put("error_description", desc)
}

internal fun bad(desc: String, code: String = "invalid_request"): Nothing = throw StubError(400, code, desc)
internal fun notFound(desc: String): Nothing = throw StubError(404, "not_found", desc)
internal fun conflict(code: String, desc: String): Nothing = throw StubError(409, code, desc)

/** Trimmed string value; missing or JSON null give "" (Android's optString would give "null"). */
internal fun JSONObject.str(k: String): String = if (isNull(k)) "" else optString(k).trim()
internal fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
internal fun yuan(cents: Long): String = "¥%d.%02d".format(cents / 100, cents % 100)
internal fun now(): Long = System.currentTimeMillis()
private val rnd = SecureRandom()
internal fun randomId(bytes: Int): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(rnd::nextBytes))
internal fun html(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
internal fun jsonArray(items: List<JSONObject>): JSONArray = JSONArray().apply { items.forEach { put(it) } }

internal class Ledger(val id: Long, val title: String, val direction: String, val amount: Long,
                      val balanceAfter: Long, val kind: String, val createdAt: Long) {
    fun json(): JSONObject = JSONObject().put("id", id).put("title", title).put("direction", direction)
        .put("amountCents", amount).put("balanceAfter", balanceAfter).put("kind", kind).put("createdAt", createdAt)
}

internal class Order(val no: String, val productId: String, val productName: String, val subject: String,
                     val bizLine: String, val amount: Long, val createdAt: Long) {
    var status = "pending"; var channel: String? = null; var paidAt: Long? = null
    fun json(): JSONObject = JSONObject().put("orderNo", no).put("productId", productId)
        .put("productName", productName).put("subject", subject).put("bizLine", bizLine)
        .put("amountCents", amount).put("status", status).put("channel", channel)
        .put("createdAt", createdAt).put("paidAt", paidAt)
}

internal class Recharge(val no: String, val amount: Long, val channel: String, val createdAt: Long) {
    var status = "pending"; var paidAt: Long? = null
    fun json(): JSONObject = JSONObject().put("rechargeNo", no).put("amountCents", amount).put("channel", channel)
        .put("status", status).put("createdAt", createdAt).put("paidAt", paidAt)
}

internal class Invoice(val no: String, val title: String, val taxNo: String?, val kind: String, val amount: Long,
                       val email: String?, val createdAt: Long) {
    var status = "pending"; var rejectReason: String? = null; var issuedAt: Long? = null
    fun json(): JSONObject = JSONObject().put("invoiceNo", no).put("title", title).put("taxNo", taxNo)
        .put("kind", kind).put("amountCents", amount).put("email", email).put("status", status)
        .put("rejectReason", rejectReason).put("createdAt", createdAt).put("issuedAt", issuedAt)
}

internal class Reply(val content: String, val createdAt: Long, val role: String, val author: String) {
    fun json(): JSONObject = JSONObject().put("content", content).put("createdAt", createdAt).put("role", role)
        .put("author", author).put("fromStaff", role == "staff")
}

internal class Ticket(val no: String, val title: String, val kind: String, val detail: String?, val orderNo: String?,
                      val assignee: String, val createdAt: Long) {
    var status = "processing"; var updatedAt = createdAt; val replies = ArrayList<Reply>()
    fun add(r: Reply) { replies += r; updatedAt = r.createdAt }
    fun json(): JSONObject = JSONObject().put("ticketNo", no).put("title", title).put("kind", kind)
        .put("status", status).put("detail", detail).put("orderNo", orderNo).put("assignee", assignee)
        .put("createdAt", createdAt).put("updatedAt", updatedAt).put("replies", jsonArray(replies.map { it.json() }))
}

internal class Message(val id: String, val code: String, val category: String, val title: String, val body: String,
                       val link: String?, val createdAt: Long) {
    var read = false
    fun json(): JSONObject = JSONObject().put("id", id).put("code", code).put("category", category)
        .put("title", title).put("body", body).put("link", link).put("read", read).put("createdAt", createdAt)
}

internal class Mode(val id: String, val name: String, val credits: Int, val cents: Int, val needRef: Boolean,
                    val hint: String, val total: Int) {
    fun json(): JSONObject = JSONObject().put("id", id).put("name", name).put("credits", credits)
        .put("cents", cents).put("needRef", needRef).put("hint", hint)
}

internal class Job(val id: String, val mode: Mode, val prompt: String, val ratio: String, val createdAt: Long) {
    var polls = 0
    /** Finished results so far: none at the first poll, half at the second, all from the third. */
    val done: Int get() = when { polls <= 1 -> 0; polls == 2 -> mode.total / 2; else -> mode.total }
}

internal class Account(val sub: String, val name: String, val phone: String, val email: String) {
    var balance = 0L; var points = 300; var lifetime = 1_200
    var realname: JSONObject? = null
    val orders = ArrayList<Order>(); val ledger = ArrayList<Ledger>(); val recharges = ArrayList<Recharge>()
    val invoices = ArrayList<Invoice>(); val tickets = ArrayList<Ticket>(); val inbox = ArrayList<Message>()
    val jobs = ArrayList<Job>()
}

private class Code(val sub: String, val clientId: String, val redirectUri: String, val challenge: String, val exp: Long)
private class Launch(val bizType: String, val channel: String, val amount: Long, val subject: String, val returnUrl: String?)
private class Level(val min: Int, val code: String, val name: String, val bp: Int)

internal class StubState(private val base: String, private val catalogText: String) {
    private val catalog = JSONObject(catalogText)
    private val demo = Account("u-demo", "林小满", "13800138000", "demo@brilarel.example")
    private val accounts = mapOf(demo.sub to demo)
    private val clients = mapOf("sd-android" to "cn.brilarel.sd://oauth/callback")
    private val codes = HashMap<String, Code>()
    private val access = HashMap<String, Pair<String, Long>>()   // token -> (sub, expiresAt ms)
    private val refresh = HashMap<String, String>()              // refresh token -> sub
    private val webTickets = HashMap<String, Triple<String, String, Long>>() // ticket -> (sub, return, exp)
    private val webSessions = HashMap<String, String>()          // cookie -> sub
    private val launches = HashMap<String, Launch>()             // bizNo -> pay launch
    private val boots = ArrayList<JSONObject>()
    private val crashes = ArrayList<JSONObject>()
    private val leads = ArrayList<JSONObject>()
    private var seq = 0L
    var ttlSeconds = 900L
        @Synchronized get
        @Synchronized set
    @Volatile var jobsFail = false

    private val levels = listOf(Level(0, "basic", "基础会员", 10000), Level(2000, "silver", "白银会员", 9800),
        Level(10000, "gold", "黄金会员", 9500))
    private val modes = listOf(
        Mode("t2i", "文生图", 10, 20, false, "描述你想要的画面", 2),
        Mode("i2i", "图生图", 12, 24, true, "上传参考图，再描述要改成什么样", 2),
        Mode("copy", "文案生成", 3, 6, false, "说说要给什么产品写文案", 3))
    private val ticketKinds = mapOf("support" to "技术支持", "delivery" to "交付", "after_sale" to "售后",
        "refund_menu" to "退款", "warranty" to "质保")
    private val payChannels = mapOf("alipay" to "支付宝", "wechat" to "微信支付")
    @Volatile var latestCode = 55; @Volatile var latestName = "1.7.0"; @Volatile var minSupported = 50

    init { seed() }

    private fun next(): Long = ++seq
    private fun no(prefix: String) = prefix + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + (1000 + next())
    private fun limit(q: Map<String, String>) = (q["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
    private fun <T> page(list: List<T>, q: Map<String, String>, keep: (T) -> Boolean = { true }, json: (T) -> JSONObject): JSONObject {
        val all = list.asReversed().filter(keep)
        return JSONObject().put("items", jsonArray(all.take(limit(q)).map(json))).put("total", all.size)
    }
    private fun msg(a: Account, code: String, category: String, title: String, body: String, link: String?, at: Long = now()) =
        Message("m-${next()}", code, category, title, body, link, at).also { a.inbox += it }
    private fun products(): List<JSONObject> =
        catalog.optJSONArray("products")?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } } ?: emptyList()
    private fun product(id: String) = products().firstOrNull { it.optString("id") == id }

    private fun seed() {
        val day = 86_400_000L; val t = now()
        val r = Recharge(no("RC"), 50_000, "alipay", t - 30 * day).apply { status = "paid"; paidAt = createdAt + 60_000 }
        demo.recharges += r; demo.balance = r.amount
        demo.ledger += Ledger(next(), "充值到账（支付宝）", "in", r.amount, demo.balance, "recharge", r.paidAt!!)
        msg(demo, "billing.recharge", "billing", "充值到账 ${yuan(r.amount)}", "充值单 ${r.no} 已到账，当前余额 ${yuan(demo.balance)}。", null, r.paidAt!!).read = true
        msg(demo, "system.welcome", "system", "欢迎使用，${demo.name}", "你的账号 ${demo.phone.take(3)}****${demo.phone.takeLast(4)} 已开通，余额可直接购买产品。", null, t - 20 * day)
        msg(demo, "system.account", "system", "账单与发票在账户中心", "在账户中心可以查看账单、申请发票。", "$base/account/bills", t - 2 * day)
        val closed = Ticket(no("TK"), "发票抬头写错了", "support", "上月的发票抬头少了“有限公司”。", null, "技术支持专员", t - 12 * day)
        closed.add(Reply("已为你作废重开，新发票已发到邮箱。", t - 11 * day, "staff", closed.assignee))
        closed.add(Reply("收到了，谢谢！", t - 11 * day + 3_600_000, "user", demo.name))
        closed.status = "closed"
        val waiting = Ticket(no("TK"), "官网交付进度", "delivery", "请问官网什么时候能上线？", null, "交付专员", t - 3 * day)
        waiting.add(Reply("首页设计稿已发你邮箱，确认后就进入开发，请回复确认。", t - 2 * day, "staff", waiting.assignee))
        waiting.status = "waiting"
        demo.tickets += closed; demo.tickets += waiting
    }

    // ---- sign-in (OAuth2 code + PKCE) ----
    @Synchronized fun authorize(q: Map<String, String>): String {
        // Every request that passes these checks gets a code for the demo account at once, with no
        // sign-in or consent step, unlike an OAuth2 authorization server, which first
        // authenticates the user and asks for approval before it redirects back with a code.
        val client = q["client_id"].orEmpty(); val redirect = q["redirect_uri"].orEmpty()
        val registered = clients[client] ?: bad("未知的 client_id：$client", "invalid_client")
        if (redirect != registered) bad("redirect_uri 与登记的不一致")
        if (q["response_type"] != "code") bad("只支持 response_type=code", "unsupported_response_type")
        val challenge = q["code_challenge"].orEmpty()
        if (q["code_challenge_method"] != "S256" || challenge.length < 43) bad("需要 PKCE：code_challenge 与 code_challenge_method=S256")
        val code = randomId(24)
        codes[code] = Code(demo.sub, client, redirect, challenge, now() + 120_000)
        return redirect + (if ('?' in redirect) "&" else "?") + "code=" + enc(code) +
            (q["state"]?.let { "&state=" + enc(it) } ?: "")
    }

    @Synchronized fun token(f: Map<String, String>): JSONObject = when (f["grant_type"]) {
        "authorization_code" -> {
            val c = codes.remove(f["code"].orEmpty()) ?: bad("授权码无效或已用过", "invalid_grant")
            if (c.exp < now()) bad("授权码已过期", "invalid_grant")
            if (f["client_id"] != c.clientId) bad("client_id 不匹配", "invalid_client")
            if (f["redirect_uri"] != c.redirectUri) bad("redirect_uri 不匹配", "invalid_grant")
            val verifier = f["code_verifier"].orEmpty()
            val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
            if (verifier.length !in 43..128 || Base64.getUrlEncoder().withoutPadding().encodeToString(digest) != c.challenge)
                bad("PKCE 校验失败", "invalid_grant")
            issue(c.sub, randomId(32).also { refresh[it] = c.sub })
        }
        "refresh_token" -> {
            val rt = f["refresh_token"].orEmpty()
            val sub = refresh[rt] ?: bad("refresh_token 无效或已撤销", "invalid_grant")
            if (clients[f["client_id"].orEmpty()] == null) bad("client_id 不匹配", "invalid_client")
            issue(sub, rt)   // the refresh token stays valid, so parallel refreshes both succeed
        }
        else -> bad("不支持的 grant_type：${f["grant_type"]}", "unsupported_grant_type")
    }

    private fun issue(sub: String, rt: String): JSONObject {
        val at = randomId(32); access[at] = sub to now() + ttlSeconds * 1000
        return JSONObject().put("access_token", at).put("refresh_token", rt).put("expires_in", ttlSeconds)
            .put("token_type", "Bearer").put("scope", "openid profile phone tenant offline_access")
    }

    /** The account behind a Bearer token, or 401 invalid_token. */
    @Synchronized fun account(bearer: String?): Account {
        val t = bearer?.let { access[it] }
            ?: throw StubError(401, "invalid_token", if (bearer == null) "缺少 Bearer 令牌" else "令牌无效或已撤销")
        if (t.second < now()) { access.remove(bearer); throw StubError(401, "invalid_token", "令牌已过期") }
        return accounts.getValue(t.first)
    }

    @Synchronized fun revokeAll() { access.clear(); refresh.clear(); webTickets.clear(); webSessions.clear() }

    @Synchronized fun webTicket(a: Account, b: JSONObject): JSONObject {
        val ret = b.str("return")
        if (!ret.startsWith("/")) bad("return 须是以 / 开头的站内路径")
        val ticket = randomId(18); webTickets[ticket] = Triple(a.sub, ret, now() + 120_000)
        return JSONObject().put("loginUrl", "$base/oauth/app-login?ticket=${enc(ticket)}&return=${enc(ret)}")
            .put("expiresIn", 120)
    }

    /** Spends a one-time web ticket: (session cookie, return path). */
    @Synchronized fun appLogin(ticket: String): Pair<String, String> {
        val t = webTickets.remove(ticket) ?: bad("免登票据无效或已用过", "invalid_ticket")
        if (t.third < now()) bad("免登票据已过期", "invalid_ticket")
        val cookie = randomId(18); webSessions[cookie] = t.first
        return cookie to t.second
    }

    @Synchronized fun webUser(cookie: String?): Account? = cookie?.let { webSessions[it] }?.let { accounts[it] }

    @Synchronized fun siteToken(a: Account, b: JSONObject): JSONObject {
        val aud = b.str("aud"); if (aud.isEmpty()) bad("缺少 aud")
        return JSONObject().put("accessToken", "st." + randomId(24)).put("expiresAt", now() + 7 * 86_400_000L)
            .put("audience", aud).put("scope", "openid profile").put("sub", a.sub)
    }

    // ---- profile and real-name ----
    @Synchronized fun me(a: Account): JSONObject {
        val lvl = levels.last { a.lifetime >= it.min }; val nx = levels.firstOrNull { it.min > a.lifetime }
        val member = JSONObject().put("code", lvl.code).put("name", lvl.name).put("discountBp", lvl.bp)
            .put("points", a.points).put("lifetimePoints", a.lifetime).put("pointsToNext", nx?.let { it.min - a.lifetime } ?: 0)
        nx?.let { member.put("nextLevel", JSONObject().put("code", it.code).put("name", it.name)) }
        val frozen = 0L
        return JSONObject().put("sub", a.sub).put("name", a.name).put("phone", a.phone).put("email", a.email)
            .put("tenants", JSONArray().put(JSONObject().put("id", "t-${a.sub}").put("name", "${a.name}的团队").put("role", "owner")))
            .put("member", member)
            .put("wallet", JSONObject().put("balanceCents", a.balance).put("frozenCents", frozen)
                .put("availableCents", a.balance - frozen).put("currency", "CNY"))
            .put("realname", JSONObject(a.realname?.toString() ?: "{\"status\":\"none\"}"))
            .put("orderCount", a.orders.count { it.status == "paid" })
    }

    @Synchronized fun realname(a: Account, b: JSONObject): JSONObject {
        when (a.realname?.optString("status")) {
            "pending" -> conflict("realname_pending", "实名认证正在审核中")
            "approved" -> conflict("realname_approved", "已完成实名认证")
        }
        val kind = b.str("kind"); val name = b.str("name")
        val rn = JSONObject().put("status", "pending").put("kind", kind).put("submittedAt", now())
        when (kind) {
            "person" -> {
                if (name.length < 2) bad("请填写真实姓名")
                val id = b.str("idNo").uppercase()
                if (!Regex("\\d{17}[\\dX]").matches(id)) bad("身份证号应为 18 位")
                rn.put("idNoMasked", id.take(3) + "*".repeat(11) + id.takeLast(4))
            }
            "company" -> {
                if (name.length < 2) bad("请填写企业名称")
                val cc = b.str("creditCode").uppercase(); val legal = b.str("legalName")
                if (!Regex("[0-9A-Z]{18}").matches(cc)) bad("统一社会信用代码应为 18 位数字或大写字母")
                if (legal.isEmpty()) bad("请填写法定代表人姓名")
                rn.put("creditCode", cc).put("legalName", legal)
            }
            else -> bad("kind 只能是 person 或 company")
        }
        a.realname = rn.put("name", name)
        return JSONObject(rn.toString())
    }

    @Synchronized fun reviewRealname(approve: Boolean, reason: String) {
        val rn = demo.realname?.takeIf { it.optString("status") == "pending" } ?: throw IllegalStateException("nothing to review")
        if (approve) rn.put("status", "approved") else rn.put("status", "rejected").put("rejectReason", reason)
    }

    // ---- catalog, ops ----
    @Synchronized fun catalogJson(): JSONObject {
        val c = JSONObject(catalogText); val stats = c.optJSONObject("stats") ?: JSONObject()
        c.put("stats", stats.put("productCount", c.optJSONArray("products")?.length() ?: 0)
            .put("lineCount", c.optJSONArray("lines")?.length() ?: 0))
        return c
    }

    fun opsConfig(): JSONObject = JSONObject().put("brand", JSONObject()
        .put("supportPhone", "400-820-6616").put("supportWecom", "brilarel-sd").put("supportHours", "工作日 9:00–18:00")
        .put("supportWecomQr", "static/qr/wecom.png").put("supportContactQr", "static/qr/contact.png"))

    val apkName: String get() = "sd-app-$latestName.apk"

    fun version(q: Map<String, String>): JSONObject {
        val platform = q["platform"] ?: bad("缺少 platform")
        val code = q["versionCode"]?.toIntOrNull() ?: bad("versionCode 须为整数")
        val latest = JSONObject().put("versionCode", latestCode).put("versionName", latestName)
            .put("url", "$base/download/$apkName").put("size", Media.apk(latestName).size)
            .put("changelog", "· 新增 AI 创作的图生图\n· 工单支持补充回复\n· 修复若干问题")
        val has = platform == "android" && code < latestCode
        return JSONObject().put("platform", platform).put("versionCode", code).put("hasUpdate", has)
            .put("force", has && code < minSupported).put("latest", if (platform == "android") latest else null)
    }

    @Synchronized fun record(kind: String, b: JSONObject): JSONObject {
        if (kind == "crash" && b.str("stack").isEmpty()) bad("stack 不能为空")
        val list = if (kind == "crash") crashes else boots
        list += JSONObject(b.toString()).put("receivedAt", now())
        return JSONObject().put("ok", true).put("id", "$kind-${list.size}")
    }

    @Synchronized fun records(kind: String): List<JSONObject> =
        (if (kind == "crash") crashes else boots).map { JSONObject(it.toString()) }

    // ---- orders, wallet ----
    @Synchronized fun orders(a: Account, q: Map<String, String>) =
        page(a.orders, q, { q["status"].isNullOrBlank() || it.status == q["status"] }) { it.json() }

    @Synchronized fun order(a: Account, no: String): JSONObject =
        (a.orders.find { it.no == no } ?: notFound("没有这个订单：$no")).json()

    @Synchronized fun createOrder(a: Account, b: JSONObject): JSONObject {
        val pid = b.str("productId"); if (pid.isEmpty()) bad("缺少 productId")
        val p = product(pid) ?: notFound("没有这个产品：$pid")
        if (p.optString("priceMode", "quote") == "quote") bad("「${p.optString("name")}」需要询价，不能直接下单", "quote_only")
        val amount = b.optLong("amountCents", 0); if (amount <= 0) bad("amountCents 须大于 0")
        val o = Order(no("SO"), pid, p.optString("name"), b.str("subject").ifEmpty { p.optString("name") },
            p.optString("lineId"), amount, now())
        a.orders += o
        return o.json()
    }

    @Synchronized fun payOrder(a: Account, no: String, b: JSONObject): JSONObject {
        val o = a.orders.find { it.no == no } ?: notFound("没有这个订单：$no")
        if (b.str("channel").ifEmpty { "balance" } != "balance") bad("这里只收余额支付，其它渠道走 /api/v1/pay/launch")
        if (o.status != "pending") conflict("order_not_pending", "订单状态为 ${o.status}，不能再支付")
        if (a.balance < o.amount) throw StubError(402, "INSUFFICIENT_BALANCE",
            "余额不足：需 ${yuan(o.amount)}，余额 ${yuan(a.balance)}", JSONObject().put("balanceCents", a.balance).put("amountCents", o.amount))
        a.balance -= o.amount
        a.ledger += Ledger(next(), "购买 · ${o.subject}", "out", o.amount, a.balance, "order", now())
        settle(a, o, "balance")
        return o.json().put("balanceCents", a.balance)
    }

    private fun settle(a: Account, o: Order, channel: String) {
        o.status = "paid"; o.channel = channel; o.paidAt = now()
        val earned = (o.amount / 100).toInt(); a.points += earned; a.lifetime += earned
        msg(a, "order.paid", "order", "订单已支付", "${o.subject} ${yuan(o.amount)}，订单号 ${o.no}，获得 $earned 积分。", null)
    }

    @Synchronized fun ledger(a: Account, q: Map<String, String>) = page(a.ledger, q) { it.json() }

    // ---- recharge and the payment provider ----
    @Synchronized fun recharges(a: Account, q: Map<String, String>) = page(a.recharges, q) { it.json() }

    @Synchronized fun createRecharge(a: Account, b: JSONObject): JSONObject {
        val amount = b.optLong("amountCents", 0)
        if (amount <= 0 || amount > 5_000_000) bad("充值金额须在 ¥0.01 到 ¥50,000.00 之间")
        val ch = b.str("channel").ifEmpty { "alipay" }; if (ch !in payChannels) bad("channel 只能是 alipay 或 wechat")
        return Recharge(no("RC"), amount, ch, now()).also { a.recharges += it }.json()
    }

    /** Answers the recharge as it stands: credited only once the provider (markPaid) said paid. */
    @Synchronized fun confirmRecharge(a: Account, no: String): JSONObject =
        (a.recharges.find { it.no == no } ?: notFound("没有这个充值单：$no")).json()

    @Synchronized fun launchPay(a: Account, b: JSONObject): JSONObject {
        val type = b.str("bizType"); val no = b.str("bizNo"); val ch = b.str("channel")
        if (ch !in payChannels) bad("channel 只能是 alipay 或 wechat")
        val l = when (type) {
            "recharge" -> a.recharges.find { it.no == no }?.let {
                if (it.status != "pending") conflict("already_paid", "充值单已支付")
                Launch(type, ch, it.amount, "账户充值", b.str("returnUrl").ifEmpty { null })
            }
            "order" -> a.orders.find { it.no == no }?.let {
                if (it.status != "pending") conflict("already_paid", "订单已支付")
                Launch(type, ch, it.amount, it.subject, b.str("returnUrl").ifEmpty { null })
            }
            else -> bad("bizType 只能是 recharge 或 order")
        } ?: notFound("没有这个单号：$no")
        launches[no] = l
        return JSONObject().put("payUrl", "$base/pay/checkout?no=${enc(no)}").put("bizNo", no)
            .put("channel", ch).put("amountCents", l.amount)
    }

    private fun paid(no: String): Boolean? = accounts.values.firstNotNullOfOrNull { a ->
        a.recharges.find { it.no == no }?.let { it.status == "paid" } ?: a.orders.find { it.no == no }?.let { it.status == "paid" }
    }

    /** The provider's checkout page: shows what is to be paid and never pays. */
    @Synchronized fun checkoutPage(no: String): String {
        val l = launches[no] ?: notFound("没有发起过这笔支付：$no")
        val state = if (paid(no) == true) "已支付" else "等待支付"
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>支付</title></head><body><h1>支付</h1>" +
            "<p>${html(l.subject)}</p><p>${yuan(l.amount)} · ${payChannels[l.channel]}</p><p id=\"state\">$state</p>" +
            "<p>演示收银台：不会真实扣款。</p>" + (l.returnUrl?.let { "<p><a href=\"${html(it)}\">返回</a></p>" } ?: "") +
            "</body></html>"
    }

    @Synchronized fun payStatus(a: Account, q: Map<String, String>): JSONObject {
        val no = q["no"].orEmpty()
        val type = when {
            a.recharges.any { it.no == no } -> "recharge"; a.orders.any { it.no == no } -> "order"
            else -> notFound("没有这个单号：$no")
        }
        return JSONObject().put("no", no).put("bizType", type).put("status", if (paid(no) == true) "paid" else "unpaid")
            .put("launched", launches.containsKey(no))
    }

    /** The provider reports [no] (a recharge or an order) paid: the recharge is credited, the order settled. */
    @Synchronized fun markPaid(no: String) {
        for (a in accounts.values) {
            a.recharges.find { it.no == no }?.let { r ->
                if (r.status != "pending") return
                r.status = "paid"; r.paidAt = now(); a.balance += r.amount
                val via = payChannels[launches[no]?.channel ?: r.channel]
                a.ledger += Ledger(next(), "充值到账（$via）", "in", r.amount, a.balance, "recharge", r.paidAt!!)
                msg(a, "billing.recharge", "billing", "充值到账 ${yuan(r.amount)}", "充值单 ${r.no} 已到账，当前余额 ${yuan(a.balance)}。", null)
                return
            }
            a.orders.find { it.no == no }?.let { o ->
                if (o.status == "pending") settle(a, o, launches[no]?.channel ?: "alipay")
                return
            }
        }
        throw IllegalArgumentException("no recharge or order $no")
    }

    // ---- invoices ----
    @Synchronized fun invoices(a: Account, q: Map<String, String>) = page(a.invoices, q) { it.json() }

    @Synchronized fun applyInvoice(a: Account, b: JSONObject): JSONObject {
        val title = b.str("title"); val kind = b.str("kind"); val taxNo = b.str("taxNo").uppercase(); val email = b.str("email")
        val amount = b.optLong("amountCents", 0)
        if (title.isEmpty()) bad("请填写发票抬头")
        if (kind != "personal" && kind != "company") bad("kind 只能是 personal 或 company")
        if (kind == "company" && !Regex("[0-9A-Z]{15,20}").matches(taxNo)) bad("企业发票需要 15–20 位税号")
        if (email.isNotEmpty() && !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) bad("邮箱格式不正确")
        if (amount <= 0) bad("开票金额须大于 0")
        val left = a.recharges.filter { it.status == "paid" }.sumOf { it.amount } -
            a.invoices.filter { it.status != "rejected" }.sumOf { it.amount }
        if (amount > left) bad("开票金额超过可开票额度 ${yuan(maxOf(left, 0))}", "amount_exceeds")
        val inv = Invoice(no("INV"), title, taxNo.ifEmpty { null }, kind, amount, email.ifEmpty { null }, now())
        a.invoices += inv
        return inv.json()
    }

    // ---- tickets ----
    @Synchronized fun tickets(a: Account, q: Map<String, String>): JSONObject {
        val s = q["status"].orEmpty()
        return page(a.tickets, q, { s.isEmpty() || it.status == s || (s == "open" && it.status != "closed") }) { it.json() }
    }

    private fun findTicket(a: Account, no: String) = a.tickets.find { it.no == no } ?: notFound("没有这个工单：$no")
    @Synchronized fun ticket(a: Account, no: String): JSONObject = findTicket(a, no).json()

    @Synchronized fun createTicket(a: Account, b: JSONObject): JSONObject {
        val title = b.str("title"); val kind = b.str("kind").ifEmpty { "support" }
        if (title.isEmpty()) bad("请填写工单标题")
        val kindName = ticketKinds[kind] ?: bad("kind 只能是 ${ticketKinds.keys.joinToString("/")}")
        val orderNo = b.str("orderNo").ifEmpty { null }
        if (orderNo != null && a.orders.none { it.no == orderNo }) bad("没有这个订单：$orderNo")
        val t = Ticket(no("TK"), title, kind, b.str("detail").ifEmpty { null }, orderNo, "${kindName}专员", now())
        t.add(Reply("已收到你的工单「$title」，${t.assignee}正在处理。", t.createdAt, "staff", t.assignee))
        a.tickets += t
        msg(a, "ticket.created", "ticket", "工单已受理", "${t.no}「$title」已交给${t.assignee}。", null)
        return t.json()
    }

    @Synchronized fun reply(a: Account, no: String, b: JSONObject): JSONObject {
        val t = findTicket(a, no); val content = b.str("content")
        if (content.isEmpty()) bad("回复内容不能为空")
        if (t.status == "closed") conflict("ticket_closed", "工单已关闭，不能再回复")
        t.add(Reply(content, now(), "user", a.name)); t.status = "processing"
        return t.json()
    }

    // ---- inbox ----
    @Synchronized fun inbox(a: Account, q: Map<String, String>): JSONObject {
        val unreadOnly = q["unread"] == "1" || q["unread"] == "true"
        return page(a.inbox, q, { !unreadOnly || !it.read }) { it.json() }.put("unread", a.inbox.count { !it.read })
    }

    @Synchronized fun read(a: Account, b: JSONObject): JSONObject {
        if (b.optBoolean("all")) a.inbox.forEach { it.read = true }
        else {
            val id = b.str("id"); if (id.isEmpty()) bad("需要 id 或 all=true")
            (a.inbox.find { it.id == id } ?: notFound("没有这条消息：$id")).read = true
        }
        return JSONObject().put("unread", a.inbox.count { !it.read })
    }

    @Synchronized fun notifyDemo(title: String, body: String, link: String?): String =
        msg(demo, "system.notice", "system", title, body, link).id

    // ---- leads ----
    @Synchronized fun lead(a: Account?, b: JSONObject): JSONObject {
        val name = b.str("name"); val phone = b.str("phone").filter { it != ' ' && it != '-' }
        if (name.isEmpty() || phone.isEmpty()) bad("请填写称呼和手机号")
        if (!Regex("1[3-9]\\d{9}").matches(phone)) bad("手机号格式不正确", "invalid_phone")
        val current = catalog.optString("leadConsentVersion")
        if (b.str("consentVersion") != current)
            throw StubError(409, "consent_outdated", "隐私授权已更新，请按最新版本提交", JSONObject().put("consentVersion", current))
        val pid = b.str("productId")
        if (pid.isNotEmpty() && product(pid) == null) bad("没有这个产品：$pid")
        val id = "L${next()}"
        leads += JSONObject(b.toString()).put("id", id).put("sub", a?.sub).put("createdAt", now())
        val what = product(pid)?.optString("name")?.let { "「$it」的" } ?: ""
        return JSONObject().put("id", id).put("message",
            "$name，已收到你${what}需求，顾问会在 1 个工作日内致电 ${phone.take(3)}****${phone.takeLast(4)}。")
    }

    // ---- AI create ----
    fun modesJson(): JSONObject = JSONObject().put("modes", jsonArray(modes.map { it.json() }))

    @Synchronized fun createJob(a: Account, b: JSONObject): JSONObject {
        val mode = modes.find { it.id == b.str("mode") } ?: bad("未知的创作模式：${b.str("mode")}")
        val prompt = b.str("prompt"); if (prompt.isEmpty()) bad("请先写描述")
        if (prompt.length > 1000) bad("描述最多 1000 字")
        val ratio = b.str("ratio").ifEmpty { "1:1" }
        if (mode.id != "copy" && Media.size(ratio) == null) bad("ratio 应为 宽:高，如 3:4")
        if (mode.needRef) {
            val ref = b.str("refImage"); if (ref.isEmpty()) bad("图生图需要参考图", "ref_required")
            if (runCatching { Base64.getMimeDecoder().decode(ref) }.getOrNull()?.isNotEmpty() != true) bad("参考图不是有效的 base64")
        }
        if (a.points < mode.credits) throw StubError(402, "insufficient_points", "积分不足：需 ${mode.credits}，剩余 ${a.points}")
        a.points -= mode.credits
        val job = Job("job-${next()}-${randomId(4)}", mode, prompt, ratio, now()).also { a.jobs += it }
        return JSONObject().put("jobId", job.id).put("cost", mode.credits).put("balanceCents", a.balance).put("status", "running")
    }

    /** Each poll moves the job on; see [Job.done]. */
    @Synchronized fun job(a: Account, id: String): JSONObject {
        val j = a.jobs.find { it.id == id } ?: notFound("没有这个任务：$id")
        j.polls++
        val done = j.done
        // The machines gave up: the points go back, and the reply carries no reason (error null).
        if (jobsFail && done < j.mode.total) {
            a.jobs.remove(j); a.points += j.mode.credits
            return JSONObject().put("id", j.id).put("status", "failed").put("stage", "失败").put("error", JSONObject.NULL)
        }
        val results = (0 until done).map { i ->
            if (j.mode.id == "copy") JSONObject().put("type", "text").put("text", copyText(j.prompt, i))
            else JSONObject().put("type", "image").put("url", "$base/api/v1/ai/create/image/${enc(j.id)}/$i.png")
                .put("text", "${j.prompt}（${j.ratio}，第 ${i + 1} 张）")
        }
        val finished = done == j.mode.total
        return JSONObject().put("id", j.id).put("mode", j.mode.id).put("status", if (finished) "done" else "running")
            .put("stage", when { finished -> "已完成"; done == 0 -> "排队中"; else -> "生成中" })
            .put("done", done).put("total", j.mode.total).put("cost", j.mode.credits).put("results", jsonArray(results))
    }

    private fun copyText(prompt: String, i: Int): String {
        val s = prompt.take(24)
        return when (i) {
            0 -> "标题：$s，现在就能用上"
            1 -> "卖点：说到$s，省时、省心，效果看得见。"
            else -> "朋友圈：最近在用$s，真心推荐给你。"
        }
    }

    /** (width, height, rgb) of a finished result image, or null. */
    @Synchronized fun jobImage(id: String, index: Int): Triple<Int, Int, Int>? {
        val j = accounts.values.flatMap { it.jobs }.find { it.id == id } ?: return null
        if (j.mode.id == "copy" || index !in 0 until j.done) return null
        val (w, h) = Media.size(j.ratio) ?: return null
        return Triple(w, h, Media.colour(if (index == 0) j.prompt else "${j.prompt}#$index"))
    }
}
