/*
 * Robolectric tests of the web container's JavaScript bridge. The WebView loads nothing, so the
 * helpers act out the page: open() reaches the container through the UI, load() fires the client's
 * page callbacks and reads back the injected token, post() sends a message through the registered
 * SdJsBridge from a worker thread, and reply() polls the script log for the matching resolve call.
 * ScriptLogWebView keeps that log, and pageFetch() runs the injected fetch guard under Node.js.
 * Each test calls open() and then load() before posting.
 */
package cn.brilarel.sd.ui

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.brilarel.sd.LoginActivity
import cn.brilarel.sd.MainActivity
import cn.brilarel.sd.Stand
import cn.brilarel.sd.shows
import cn.brilarel.sd.started
import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.ui.web.SdJsBridge
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import kotlin.concurrent.thread

/** ShadowWebView keeps only the last script; the page's token and each reply are separate scripts. */
@Implements(WebView::class)
class ScriptLogWebView : ShadowWebView() {
    /**
     * Every script in evaluation order; nothing clears it, so searches cover the WebView's whole
     * history.
     */
    val scripts = mutableListOf<String>()
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script; super.evaluateJavascript(script, callback)
    }
}

/**
 * Job 22: the web container as the app opens it (首页 → AI 创作工坊 → 在线开通). The engine loads no page
 * here, so the test does the page's part: it calls the registered SdNative object with the token the
 * container handed the page, from another thread as the JavaBridge does, and reads the replies the
 * bridge evaluates.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp", shadows = [ScriptLogWebView::class])
class WebBridgeTest {
    init { Stand.server; Stand.login() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val page = "https://ai-create.example/appload/studio/"
    /**
     * Numbers message ids; JUnit 4 makes a new instance for each test, so ids restart at c1.
     */
    private var calls = 0

    private fun open() {
        rule.started()
        rule.onAllNodesWithText("AI 创作工坊").onFirst().performClick() // a product of the list, or recently viewed
        rule.onNodeWithText("在线开通").performClick()
        // The WebView is null until the container is composed, hence the safe call and the wait
        // for the page URL.
        rule.waitUntil(10_000) { Stand.webView(rule.activity.window.decorView)?.url == page }
    }

    private fun web() = Stand.webView(rule.activity.window.decorView)!!
    private fun log() = Shadow.extract<ScriptLogWebView>(web()).scripts

    /** The engine's part: the page starts and finishes loading; returns the token the container handed it. */
    private fun load(): String {
        rule.waitForIdle()
        val w = web()
        // Nothing fires these on its own here; the container hands the page its token during them.
        shadowOf(w).webViewClient.onPageStarted(w, w.url, null)
        shadowOf(w).webViewClient.onPageFinished(w, w.url)
        // last, so after a second page load the newest token is read.
        val set = log().last { it.startsWith("window.__SD_BRIDGE_TOKEN=") }
        // The text after '=' is a JavaScript string literal; wrapped in brackets it parses as a
        // JSON array, e.g. window.__SD_BRIDGE_TOKEN="abc"; gives ["abc"] and then abc.
        return JSONArray("[" + set.substringAfter('=').removeSuffix(";") + "]").getString(0)
    }

    /** Page script: SdNative.postMessage(JSON.stringify({id, method, params, token})); returns the id. */
    private fun post(token: String?, method: String, params: JSONObject = JSONObject()): String {
        val id = "c${++calls}"
        // putOpt drops a null token, so call(null, ...) sends no token field at all.
        val msg = JSONObject().put("id", id).put("method", method).put("params", params).putOpt("token", token)
        val bridge = shadowOf(web()).getJavascriptInterface(SdJsBridge.NAME) as SdJsBridge
        // join lets postMessage finish before the main looper is idled, so whatever it posted
        // there runs next.
        thread { bridge.postMessage(msg.toString()) }.join()
        shadowOf(Looper.getMainLooper()).idle()
        return id
    }

    /** The bridge's answer: window.__sdBridgeResolve(id, {ok, data | error}). */
    private fun reply(id: String): JSONObject {
        val head = "window.__sdBridgeResolve(\"$id\", "
        // Idles the main looper on every poll, because the answer may come only after work the
        // bridge started.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); log().any { head in it } }
        // Ids are unique within a test, so the first match is the answer; e.g.
        // window.__sdBridgeResolve("c3", {"ok":true}); leaves {"ok":true}.
        return JSONObject(log().first { head in it }.substringAfter(head).removeSuffix(");"))
    }

    /** The page's part for the shell script the container injected: Node.js runs it on a bare window at the page, then prints what fetch([arg]) gives. */
    private fun pageFetch(arg: String): String {
        // Gives a bare global a location at the page, makes the underlying fetch resolve to
        // 'sent', appends the latest injected script mentioning __sdIntercepted so it wraps that
        // fetch, and prints the result or the rejection message.
        val js = "globalThis.window = globalThis; globalThis.location = new URL('$page'); globalThis.document = { addEventListener() {} };\n" +
            "window.fetch = () => Promise.resolve('sent');\n" + log().last { "__sdIntercepted" in it } +
            "\nfetch($arg).then(console.log, e => console.log(e.message));"
        // Needs node on the PATH; stderr is merged, so a script error comes back as the text and
        // fails the comparison.
        return ProcessBuilder("node", "-e", js).redirectErrorStream(true).start().inputStream.bufferedReader().readText().trim()
    }

    private fun call(token: String?, method: String, params: JSONObject = JSONObject()) = reply(post(token, method, params))
    /**
     * Throws JSONException on a reply without an error object, which also fails the test.
     */
    private fun JSONObject.code() = getJSONObject("error").getString("code")

    @Test
    fun authUiNavAndConfigCallsWithThePageToken() {
        open()
        val token = load()

        val me = call(token, "auth.getUser").getJSONObject("data")
        assertEquals(Auth.profile!!.sub to Auth.profile!!.wallet.balanceCents, me.getString("sub") to me.getLong("balanceCents"))
        val site = call(token, "auth.getToken").getJSONObject("data")
        // The site token's audience is the host of the page that holds the token.
        assertTrue(site.getString("accessToken").startsWith("st.") && site.getString("audience") == "ai-create.example")
        assertEquals(Stand.server.base, call(token, "config.get").getJSONObject("data").getString("apiBase"))

        call(token, "ui.toast", JSONObject().put("text", "已加入购物车"))
        assertEquals("已加入购物车", ShadowToast.getTextOfLatestToast())
        call(token, "nav.setTitle", JSONObject().put("title", "会员中心"))
        rule.onNodeWithText("会员中心").assertExists()
        call(token, "auth.login")
        assertEquals(LoginActivity::class.java.name, shadowOf(rule.activity).nextStartedActivityForResult.intent.component!!.className)

        // A missing token and one the container never handed out are refused the same way.
        assertEquals("origin_not_allowed", call(null, "auth.getUser").code())
        assertEquals("origin_not_allowed", call("0".repeat(32), "auth.getUser").code())
        assertEquals("unknown_method", call(token, "fs.read").code())

        Stand.logout()
        // The same page token now fails only because the app is signed out.
        assertEquals("not_authenticated", call(token, "auth.getUser").code())
        call(token, "nav.close")
        // nav.close leaves the container and returns to the product's screen.
        rule.shows("立即购买")
    }

    @Test
    fun theInjectedShellChecksAFetchGivenAsAUrlObject() {
        open()
        load()
        assertEquals("blocked_by_shell", pageFetch("new URL('https://elsewhere.example/api')"))
        assertEquals("sent", pageFetch("new URL('${page}list')"))
    }

    @Test
    fun payCheckoutAsksInTheNativeDialogThenPaysFromTheBalance() {
        val order = runBlocking {
            Auth.post("/api/v1/orders", JSONObject().put("productId", "ai-studio").put("amountCents", 990).put("subject", "AI 创作工坊 月卡"))
        }.getString("orderNo")
        val before = Auth.profile!!.wallet.balanceCents
        open()
        val token = load()
        val params = JSONObject().put("orderNo", order).put("amountCents", 990).put("subject", "AI 创作工坊 月卡")

        // post, not call: no answer comes until the native dialog is answered.
        var id = post(token, "pay.checkout", params)
        rule.onNodeWithText("余额支付").assertExists()
        rule.onNodeWithText("AI 创作工坊 月卡").assertExists()
        rule.onNodeWithText("取消").performClick()
        assertEquals("user_cancelled", reply(id).code())

        id = post(token, "pay.checkout", params)
        rule.onNodeWithText("确认支付").performClick()
        assertEquals("paid", reply(id).getJSONObject("data").getString("status"))
        // Only the confirmed attempt takes the 990 cents from the balance.
        assertEquals(before - 990, Auth.profile!!.wallet.balanceCents)
        assertEquals("invalid_request", call(token, "pay.checkout").code())
    }

    @Test
    fun aCrossOriginLinkOpensAsANewEntryWhoseHostTheBridgeAccepts() {
        open()
        val first = load()
        // The interceptor script's own message for a cross-origin link on an app-load page.
        val next = "https://events.example/appload/spring"
        // With an empty title, the bar still shows the product's name below.
        post(first, "nav.openPage", JSONObject().put("url", next).put("title", ""))
        rule.waitUntil(10_000) { web().url == next }
        rule.onNodeWithText("AI 创作工坊").assertExists()

        val token = load()
        // Each page load gets its own token.
        assertNotEquals(first, token)
        assertEquals("events.example", call(token, "auth.getToken").getJSONObject("data").getString("audience"))
        // In the container: the page's own host; elsewhere: the browser.
        val client = shadowOf(web()).webViewClient
        // false keeps a link on the current page's host in the container; the first page's URL,
        // now on another host, goes to the browser as a VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(web(), Stand.webRequest("https://events.example/appload/spring/2")))
        assertTrue(client.shouldOverrideUrlLoading(web(), Stand.webRequest(page)))
        val app = ApplicationProvider.getApplicationContext<Application>()
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to page, sent.action to sent.dataString)
    }}
