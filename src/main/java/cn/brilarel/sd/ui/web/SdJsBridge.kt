/*
 * Receives JSON request strings from page script, checks each with BridgeGuard using the given
 * token and the WebView's current URL, then dispatches on the method name to host callbacks, Auth
 * calls or fixed config values. Each answered call ends in ok or fail, which wrap the result in an
 * envelope and pass it to deliver, which runs the page's resolver on the WebView's thread.
 * Synchronous methods answer in the call's own turn on the UI thread. Network-bound ones launch
 * on the given scope, so replies can arrive out of call order and the page must match them by id.
 */
package cn.brilarel.sd.ui.web

import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import cn.brilarel.sd.BuildConfig
import cn.brilarel.sd.data.Api
import cn.brilarel.sd.data.Auth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

/**
 * IPC 通道：页面通过
 *   window.SdNative.postMessage(JSON.stringify({id, method, params, token}))
 * 调用原生能力，结果经
 *   window.__sdBridgeResolve(id, result)
 * 异步回传。
 *
 * 每次调用都先经 [BridgeGuard] 校验 token 与当前页面地址。
 */
class SdJsBridge(
    private val webView: WebView,
    private val scope: CoroutineScope,
    private val host: BridgeHost,
    private val guard: BridgeGuard,
) {
    /**
     * NAME matches the window.SdNative object the page scripts call.
     */
    companion object { const val NAME = "SdNative"; private const val TAG = "SdBridge" }

    /**
     * JavascriptInterface methods run on a WebView background thread, not the UI thread, and the
     * guard reads webView.url, which a WebView answers only on its UI thread: the call is handled
     * there through main, and replies go through deliver.
     */
    @JavascriptInterface
    fun postMessage(raw: String) = main { handle(raw) }

    @Throws(JSONException::class)
    private fun handle(raw: String) {
        // Input that is not a JSON object is dropped with no reply, since there is no id to
        // answer.
        val msg = runCatching { JSONObject(raw) }.getOrNull() ?: return
        // Calls without an id are answered under "sys", so the page cannot tell several of them
        // apart.
        val id = msg.optString("id", "sys")
        val method = msg.optString("method")
        val params = msg.optJSONObject("params") ?: JSONObject()
        val token = msg.optString("token")

        // The guard sees the URL at the moment of the call, and a denied call still gets an
        // origin_not_allowed reply.
        if (!guard.check(token, webView.url)) {
            Log.w(TAG, "拒绝未授权调用 $method url=${webView.url}")
            fail(id, "origin_not_allowed", "当前页面无权调用原生能力")
            return
        }

        when (method) {
            "auth.getUser" -> {
                if (Auth.profile == null) fail(id, "not_authenticated", "尚未登录")
                else ok(id, profileJson())
            }
            "auth.login" -> { main { host.onLoginNeeded() }; ok(id, JSONObject().put("started", true)) }
            "auth.logout" -> { Auth.logout(); main { host.onLogout() }; ok(id, JSONObject().put("done", true)) }
            "auth.getToken" -> scope.launch {
                // The audience is the host of the page currently loaded; an unparsable or
                // host-less URL ends the call with origin_not_allowed.
                val site = runCatching { Uri.parse(webView.url).host }.getOrNull()
                if (site.isNullOrBlank()) { fail(id, "origin_not_allowed", "无法识别当前站点"); return@launch }
                // Any exception from Auth.post becomes not_authenticated with its message. A
                // response without expiresAt gets the current time plus a fixed offset instead.
                runCatching { Auth.post("/api/v1/auth/site-token", JSONObject().put("aud", site)) }
                    .onSuccess { ok(id, JSONObject().put("accessToken", it.optString("accessToken"))
                        .put("expiresAt", it.optLong("expiresAt", System.currentTimeMillis() + 604_200_000))
                        .put("audience", site).put("scope", it.optString("scope"))) }
                    .onFailure { fail(id, "not_authenticated", it.message ?: "尚未登录") }
            }
            "pay.checkout" -> scope.launch {
                val orderNo = params.optString("orderNo")
                val amount = params.optLong("amountCents")
                val subject = params.optString("subject", "订单支付")
                // amountCents defaults to 0 when absent; only a blank orderNo is rejected before
                // the user is asked.
                if (orderNo.isBlank()) { fail(id, "invalid_request", "缺少订单号"); return@launch }
                // 先拉起收银台由用户确认，确认后才发起支付
                val confirmed = host.confirmPay(orderNo, amount, subject)
                if (!confirmed) { fail(id, "user_cancelled", "已取消支付"); return@launch }
                // Auth.refreshProfile runs before the reply, and the server response is returned
                // as data unchanged.
                runCatching { Auth.post("/api/v1/orders/$orderNo/pay", JSONObject().put("channel", "balance")) }
                    .onSuccess { Auth.refreshProfile(); ok(id, it) }
                    .onFailure { fail(id, "pay_failed", it.message ?: "支付失败") }
            }
            "ui.toast" -> { val t = params.optString("text"); if (t.isNotBlank()) main { host.toast(t) }; ok(id, JSONObject().put("done", true)) }
            "ui.loading" -> { val v = params.optBoolean("visible", false); main { host.setLoading(v) }; ok(id, JSONObject().put("done", true)) }
            "nav.close" -> { main { host.close() }; ok(id, JSONObject().put("closed", true)) }
            "nav.openPage" -> {
                val url = params.optString("url"); val title = params.optString("title")
                // A blank url is rejected; the title may be empty.
                if (url.isBlank()) { fail(id, "invalid_request", "缺少 url") }
                else { main { host.openPage(url, title) }; ok(id, JSONObject().put("opened", true)) }
            }
            "nav.setTitle" -> { val t = params.optString("title"); if (t.isNotBlank()) main { host.setTitle(t) }; ok(id, JSONObject().put("done", true)) }
            "shell.report" -> Log.w(TAG, "shell: ${params.optString("kind")} ${params.optString("detail")}")
            "track.event" -> { Log.d(TAG, "track ${params.optString("name")} ${params.optJSONObject("props")}"); ok(id, JSONObject().put("done", true)) }
            "config.get" -> ok(id, JSONObject()
                .put("apiBase", Api.base)
                .put("version", BuildConfig.VERSION_NAME)
                .put("channel", "android")
                .put("app", true))
            else -> fail(id, "unknown_method", "未知方法：$method")
        }
    }

    @Throws(JSONException::class)
    private fun profileJson(): JSONObject {
        val u = Auth.profile ?: return JSONObject()
        // Only the first tenant is reported; with no tenants the tenant fields become empty
        // strings.
        val t = u.tenants.firstOrNull()
        return JSONObject()
            .put("sub", u.sub)
            .put("name", u.name ?: "")
            .put("phone", u.phone ?: "")
            .put("tenantId", t?.id ?: "")
            .put("tenantName", t?.name ?: "")
            .put("role", t?.role ?: "")
            .put("memberLevel", u.member.name)
            .put("points", u.member.points)
            .put("balanceCents", u.wallet.balanceCents)
    }

    private fun ok(id: String, data: JSONObject) =
        deliver(id, JSONObject().put("ok", true).put("data", data))

    /**
     * Failure envelope is {ok: false, error: {code, message}}, while ok sends {ok: true, data}.
     */
    private fun fail(id: String, code: String, message: String) =
        deliver(id, JSONObject().put("ok", false).put("error", JSONObject().put("code", code).put("message", message)))

    private fun deliver(id: String, payload: JSONObject) {
        // JSONObject.quote turns the id into a valid string literal, the payload is inlined as a
        // JSON literal, and the && skips the call when the page has no resolver defined.
        val js = "window.__sdBridgeResolve && window.__sdBridgeResolve(${JSONObject.quote(id)}, $payload);"
        // Any exception thrown by evaluateJavascript here is swallowed.
        webView.post { runCatching { webView.evaluateJavascript(js, null) } }
    }

    /**
     * Returns at once, so replies such as started or opened are sent before the host action has
     * run.
     */
    private fun main(block: () -> Unit) {
        webView.post { block() }
    }
}
