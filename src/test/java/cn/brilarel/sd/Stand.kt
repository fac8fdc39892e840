package cn.brilarel.sd

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import cn.brilarel.sd.data.Auth
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.net.HttpURLConnection
import java.net.URL

/**
 * The stand-in server for the tests, started once per Robolectric sandbox (one per graphics mode);
 * each use points the JVM-wide host settings back at this sandbox's server, before the app's
 * classes first use them. login() signs the demo account in through Auth's own OAuth flow, doing
 * only the browser's part (following the authorize redirect).
 */
object Stand {
    private val started: StubServer by lazy {
        StubServer.start().also { it.publish(54, "1.6.19") } // none newer than the app, unless a test publishes one
    }
    val server: StubServer
        get() = started.also { System.setProperty("sd.api.base", it.base); System.setProperty("sd.ops.base", it.base) }

    /** The redirect that the sign-in page answers the authorize URL with. */
    fun authorizeRedirect(authorizeUrl: String): String {
        server
        val conn = URL(authorizeUrl).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        return conn.getHeaderField("Location").also { conn.disconnect() }
    }

    fun login() {
        server
        val url = Auth.buildAuthorizeIntent().getStringExtra(LoginActivity.EXTRA_URL)!!
        val cb = android.net.Uri.parse(authorizeRedirect(url))
        runBlocking { Auth.completeLogin(cb.getQueryParameter("code")!!, cb.getQueryParameter("state")) }
    }

    fun logout() = Auth.logout()

    /** The WebView in a view tree, if one shows. */
    fun webView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /** A main-frame navigation as the WebView hands it to its client. */
    fun webRequest(url: String) = object : WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The pages handed to the system browser since the last look, newest first. */
    fun browsed(): List<String?> = generateSequence { shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity }
        .filter { it.action == Intent.ACTION_VIEW }.map { it.dataString }.toList()

    /** Waits up to ten seconds for a condition that a background thread makes true. */
    fun eventually(check: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) { if (check()) return true; Thread.sleep(50) }
        return check()
    }
}

/** MainActivity's start as a user meets it: waits until the splash has gone. */
fun ComposeTestRule.started() =
    waitUntil(15_000) { onAllNodesWithText("AI 落地全栈服务商").fetchSemanticsNodes().isEmpty() }

/**
 * Waits for a text. Under Robolectric a state write made off the main thread is not always
 * announced in a later test of the same run, so the wait announces it.
 */
fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    until { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits for a condition, announcing state writes first as [shows] does. */
fun ComposeTestRule.until(check: () -> Boolean) = waitUntil(10_000) { Snapshot.sendApplyNotifications(); check() }

/** Taps a bottom tab: its cell carries the label both as text and as the icon's description. */
fun ComposeTestRule.tab(label: String) = onNode(hasText(label) and hasContentDescription(label)).performClick()

/** The window as drawn (under `@GraphicsMode(NATIVE)`, with real pixels). */
fun Activity.screenshot(): Bitmap = window.decorView.let { view ->
    Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}
