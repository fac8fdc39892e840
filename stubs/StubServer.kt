/*
 * Stand-in for the vendor's API server and its ops host (sign-in, account, catalog, orders, wallet,
 * recharge with the payment provider's checkout page, invoices, tickets, inbox, leads, AI create and
 * voice, versions and the APK, boot and crash beacons), used by tests and the README start; not the
 * real service. It runs on the JDK's HttpServer at http://127.0.0.1:<free port>; point both
 * sd.api.base and sd.ops.base at [StubServer.base]. This file is the HTTP plumbing and routing; the
 * work is done on the in-memory state in StubState.kt.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StubServer private constructor(private val http: HttpServer, private val pool: ExecutorService) {
    /** "http://127.0.0.1:PORT", no trailing slash. */
    val base: String = "http://127.0.0.1:${http.address.port}"
    private val state = StubState(base, loadCatalog())

    // ---- test hooks ----
    /** Bodies posted to /api/v1/ops/boot and /api/v1/ops/crash, oldest first, each with "receivedAt". */
    val boots: List<JSONObject> get() = state.records("boot")
    val crashes: List<JSONObject> get() = state.records("crash")
    /** Lifetime (expires_in) of access tokens issued from now on; default 900. */
    var accessTtlSeconds: Long
        get() = state.ttlSeconds
        set(v) { state.ttlSeconds = v }
    /** The payment provider reports recharge or order [no] paid: a recharge is credited, an order settled. */
    fun markPaid(no: String) = state.markPaid(no)
    /** While true, each unfinished AI creation job fails at its next poll, with error null. */
    var jobsFail: Boolean
        get() = state.jobsFail
        set(v) { state.jobsFail = v }
    /** Revokes every access and refresh token: the next Bearer call gets 401 invalid_token. */
    fun revokeAll() = state.revokeAll()
    /** Puts an unread system message in the demo account's inbox; returns its id. */
    fun notify(title: String, body: String, link: String? = null): String = state.notifyDemo(title, body, link)
    /** The back office reviews the demo account's pending real-name: approved, or rejected with a reason. */
    fun reviewRealname(approve: Boolean, reason: String = "") = state.reviewRealname(approve, reason)
    /** The release desk publishes Android version [code] ([name]); versions below [minSupported] must update. */
    fun publish(code: Int, name: String, minSupported: Int = 50) {
        state.latestName = name; state.minSupported = minSupported; state.latestCode = code
    }

    fun stop() { http.stop(0); pool.shutdownNow() }

    companion object {
        /** Starts a server on 127.0.0.1 with a free port. */
        fun start(): StubServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
            http.executor = pool
            val server = StubServer(http, pool)
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }

        /** stubs/catalog.json from the working directory (Maven runs in the repo root), else the classpath. */
        private fun loadCatalog(): String {
            val f = listOfNotNull(System.getProperty("sd.stub.catalog"), "stubs/catalog.json").map(::File).firstOrNull { it.isFile }
            return f?.readText() ?: StubServer::class.java.getResourceAsStream("/stubs/catalog.json")?.use { String(it.readBytes()) }
                ?: error("stubs/catalog.json not found from ${File("").absolutePath}")
        }
    }

    private fun handle(ex: HttpExchange) {
        var r: Req? = null
        try {
            r = Req(ex)
            route(r)
        } catch (e: StubError) {
            if (r?.sent == false) {
                if (e.status == 401) ex.responseHeaders.set("WWW-Authenticate", "Bearer error=\"${e.code}\"")
                r.json(e.status, e.body())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            if (r?.sent == false) r.json(500, JSONObject().put("error", "server_error").put("error_description", e.toString()))
        } finally {
            ex.close()
        }
    }

    private fun route(r: Req) {
        val s = state
        fun acct() = s.account(r.bearer())
        val out: JSONObject? = when {
            // sign-in
            r.on("GET", "/oauth/authorize") -> { r.redirect(s.authorize(r.query)); null }
            r.on("POST", "/oauth/token") -> s.token(r.form())
            r.on("GET", "/oauth/app-login") -> {
                val (cookie, ret) = s.appLogin(r.query["ticket"].orEmpty())
                r.redirect(base + ret, "sd_web=$cookie; Path=/; HttpOnly"); null
            }
            r.method == "GET" && (r.path == "/account" || r.path.startsWith("/account/")) -> {
                val who = s.webUser(r.cookie("sd_web"))?.let { "${html(it.name)}，你好" } ?: "未登录：请从 App 里打开"
                r.html(page("账户中心", "<h1>账户中心</h1><p>$who</p><p>${html(r.path)}</p>")); null
            }
            // account
            r.on("GET", "/api/v1/me") -> s.me(acct())
            r.on("POST", "/api/v1/auth/web-ticket") -> s.webTicket(acct(), r.json())
            r.on("POST", "/api/v1/auth/site-token") -> s.siteToken(acct(), r.json())
            r.on("POST", "/api/v1/realname") -> s.realname(acct(), r.json())
            // catalog and ops (no auth)
            r.on("GET", "/api/v1/catalog") -> s.catalogJson()
            r.on("GET", "/api/v1/ops/config") -> s.opsConfig()
            r.on("GET", "/static/qr/*") -> {
                val name = r.args[0].removeSuffix(".png")
                if (name != "wecom" && name != "contact") notFound("没有这张二维码")
                r.send(200, "image/png", Media.png(240, 240, Media.colour("qr-$name"))); null
            }
            r.on("GET", "/api/v1/ops/version") -> s.version(r.query)
            r.on("GET", "/download/*") -> {
                if (r.args[0] != s.apkName) notFound("没有这个安装包")
                r.send(200, "application/vnd.android.package-archive", Media.apk(s.apkName.removePrefix("sd-app-").removeSuffix(".apk"))); null
            }
            r.on("POST", "/api/v1/ops/boot") -> s.record("boot", r.json())
            r.on("POST", "/api/v1/ops/crash") -> s.record("crash", r.json())
            // orders and wallet
            r.on("GET", "/api/v1/orders") -> s.orders(acct(), r.query)
            r.on("POST", "/api/v1/orders") -> s.createOrder(acct(), r.json())
            r.on("GET", "/api/v1/orders/*") -> s.order(acct(), r.args[0])
            r.on("POST", "/api/v1/orders/*/pay") -> s.payOrder(acct(), r.args[0], r.json())
            r.on("GET", "/api/v1/wallet/ledger") -> s.ledger(acct(), r.query)
            // recharge and payment
            r.on("GET", "/api/v1/billing/recharges") -> s.recharges(acct(), r.query)
            r.on("POST", "/api/v1/billing/recharge") -> s.createRecharge(acct(), r.json())
            r.on("POST", "/api/v1/billing/recharge/*/confirm") -> s.confirmRecharge(acct(), r.args[0])
            r.on("POST", "/api/v1/pay/launch") -> s.launchPay(acct(), r.json())
            r.on("GET", "/pay/checkout") -> { r.html(s.checkoutPage(r.query["no"].orEmpty())); null }
            r.on("GET", "/api/v1/pay/status") -> s.payStatus(acct(), r.query)
            // invoices
            r.on("GET", "/api/v1/billing/invoices") -> s.invoices(acct(), r.query)
            r.on("POST", "/api/v1/billing/invoices") -> s.applyInvoice(acct(), r.json())
            // tickets
            r.on("GET", "/api/v1/order/tickets") -> s.tickets(acct(), r.query)
            r.on("POST", "/api/v1/order/tickets") -> s.createTicket(acct(), r.json())
            r.on("GET", "/api/v1/order/tickets/*") -> s.ticket(acct(), r.args[0])
            r.on("POST", "/api/v1/order/tickets/*/reply") -> s.reply(acct(), r.args[0], r.json())
            // inbox
            r.on("GET", "/api/v1/notify/inbox") -> s.inbox(acct(), r.query)
            r.on("POST", "/api/v1/notify/read") -> s.read(acct(), r.json())
            // leads (Bearer optional; a bad one is ignored)
            r.on("POST", "/api/v1/leads") -> s.lead(runCatching { acct() }.getOrNull(), r.json())
            // AI create
            r.on("GET", "/api/v1/ai/create/modes") -> { acct(); s.modesJson() }
            r.on("POST", "/api/v1/ai/create") -> s.createJob(acct(), r.json())
            r.on("GET", "/api/v1/ai/create/job") -> s.job(acct(), r.query["id"].orEmpty())
            r.on("GET", "/api/v1/ai/create/image/*/*") -> {
                val (w, h, rgb) = s.jobImage(r.args[0], r.args[1].removeSuffix(".png").toIntOrNull() ?: -1)
                    ?: notFound("没有这张图")
                r.send(200, "image/png", Media.png(w, h, rgb)); null
            }
            // voice
            r.on("POST", "/api/v1/ai/voice/transcribe") -> {
                acct(); val b = r.json(); val audio = audioOf(b)
                val secs = Media.seconds(audio, rateOf(b))
                JSONObject().put("text", transcript(secs)).put("seconds", secs)
            }
            r.on("POST", "/api/v1/ai/voice/turn") -> { voiceTurn(r, acct()); null }
            else -> notFound("没有这个接口：${r.method} ${r.path}")
        }
        if (out != null) r.json(200, out)
    }

    private fun audioOf(b: JSONObject): ByteArray =
        runCatching { Base64.getMimeDecoder().decode(b.str("audio")) }.getOrNull()?.takeIf { it.isNotEmpty() }
            ?: bad("audio 须是非空的 base64 WAV", "bad_audio")

    private fun rateOf(b: JSONObject): Int =
        b.optInt("sampleRate", 16_000).also { if (it !in 8_000..48_000) bad("sampleRate 须在 8000–48000 之间") }

    private fun transcript(secs: Double) = String.format(Locale.ROOT, "我说了一段 %.1f 秒的话", secs)

    /**
     * One voice turn as server-sent events: q (heard), k (thinking, deep only), g (tool: reading the
     * history, when there is one), x (reply deltas), a (PCM, sent at the pace it plays, as a speech
     * engine streams it), e; then closes.
     */
    private fun voiceTurn(r: Req, a: Account) {
        val t0 = System.nanoTime()
        val b = r.json()
        val text = b.str("text")
        val heard = if (text.isEmpty() && b.str("audio").isNotEmpty()) transcript(Media.seconds(audioOf(b), rateOf(b))) else null
        val question = text.ifEmpty { heard ?: bad("需要 text 或 audio") }
        val past = b.optJSONArray("history")?.length() ?: 0
        val turn = past / 2 + 1
        val reply = "${a.name}，你说的是「$question」。" + if (turn > 1) "这是我们的第 $turn 轮对话。" else ""
        val voice = b.str("voice").ifEmpty { "female" }
        r.ex.responseHeaders.apply {
            set("Content-Type", "text/event-stream; charset=utf-8"); set("Cache-Control", "no-cache"); set("Connection", "close")
        }
        r.ex.sendResponseHeaders(200, 0); r.sent = true
        val out = r.ex.responseBody
        fun ms() = maxOf(1L, (System.nanoTime() - t0) / 1_000_000)
        fun ev(t: String, vararg kv: Pair<String, Any>) {
            val o = JSONObject().put("t", t); kv.forEach { (k, v) -> o.put(k, v) }
            out.write("data: $o\n\n".toByteArray(Charsets.UTF_8)); out.flush()
        }
        heard?.let { ev("q", "d" to it) }
        if (b.optBoolean("deep")) {
            ev("k", "d" to "先弄清问题：$question")
            ev("k", "d" to "这是演示服务，回答就是把问题复述回去。")
        }
        if (past > 0) ev("g", "d" to "翻看前 $past 条对话")
        Regex("(?s).{1,6}").findAll(reply).forEach { ev("x", "d" to it.value) }   // by code point
        val pcm = Media.tone((200 + 10 * reply.length).coerceAtMost(600), 200.0 + Math.floorMod(voice.hashCode(), 400))
        var first = 0L
        for (i in pcm.indices step 3200) {   // 100 ms per frame
            val m = ms(); if (first == 0L) first = m
            ev("a", "d" to Base64.getEncoder().encodeToString(pcm.copyOfRange(i, minOf(i + 3200, pcm.size))), "ms" to m)
            Thread.sleep(100)
        }
        ev("e", "reply" to reply, "firstAudioMs" to first, "totalMs" to ms())
        out.close()
    }

    private fun page(title: String, body: String) =
        "<!doctype html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body>$body</body></html>"
}

/** One request: parsed path, query and body, plus the answer helpers. */
internal class Req(val ex: HttpExchange) {
    val method: String = ex.requestMethod.uppercase()
    val path: String = ex.requestURI.rawPath.replace(Regex("/+"), "/").let { if (it.length > 1) it.trimEnd('/') else it }
    val query: Map<String, String> = parseForm(ex.requestURI.rawQuery)
    private val body: ByteArray = ex.requestBody.readBytes()
    /** The "*" segments of the last matching [on], URL-decoded. */
    var args: List<String> = emptyList(); private set
    var sent = false

    /** Matches [m] (GET also takes HEAD) and [pattern], where "*" stands for one path segment. */
    fun on(m: String, pattern: String): Boolean {
        if (method != m && !(m == "GET" && method == "HEAD")) return false
        val ps = pattern.split('/'); val ss = path.split('/')
        if (ps.size != ss.size) return false
        val got = ArrayList<String>()
        for (i in ps.indices) when {
            ps[i] == "*" -> got += dec(ss[i])
            ps[i] != ss[i] -> return false
        }
        args = got; return true
    }

    fun json(): JSONObject {
        val t = String(body, Charsets.UTF_8).trim()
        if (t.isEmpty()) return JSONObject()
        return runCatching { JSONObject(t) }.getOrNull() ?: bad("请求体须是 JSON 对象")
    }

    fun form(): Map<String, String> = parseForm(String(body, Charsets.UTF_8))

    fun bearer(): String? = ex.requestHeaders.getFirst("Authorization")?.trim()
        ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()?.ifEmpty { null }

    fun cookie(name: String): String? = ex.requestHeaders.getFirst("Cookie")?.split(';')
        ?.map { it.trim() }?.firstOrNull { it.startsWith("$name=") }?.substringAfter('=')

    fun send(status: Int, type: String, bytes: ByteArray, vararg headers: Pair<String, String>) {
        val h = ex.responseHeaders
        if (type.isNotEmpty()) h.set("Content-Type", type)
        headers.forEach { (k, v) -> h.set(k, v) }
        sent = true
        if (method == "HEAD") {   // HttpServer leaves a HEAD's Content-Length to us
            h.set("Content-Length", bytes.size.toString()); ex.sendResponseHeaders(status, -1)
        } else {
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
        }
    }

    fun json(status: Int, o: JSONObject) = send(status, "application/json; charset=utf-8", o.toString().toByteArray(Charsets.UTF_8))
    fun html(s: String) = send(200, "text/html; charset=utf-8", s.toByteArray(Charsets.UTF_8))
    fun redirect(location: String, cookie: String? = null) =
        send(302, "", ByteArray(0), "Location" to location, *listOfNotNull(cookie?.let { "Set-Cookie" to it }).toTypedArray())

    companion object {
        private fun dec(s: String) = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)
        fun parseForm(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { dec(it.substringBefore('=')) to dec(if ('=' in it) it.substringAfter('=') else "") }
    }
}
