/*
 * The sign-in page: the authorize URL in a WebView under a bar with a close control. The WebView's
 * own client catches the cn.brilarel.sd://oauth/callback redirect and reports its code and state;
 * a callback without a code (the user refused) closes the page.
 */
package cn.brilarel.sd

import android.annotation.SuppressLint
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.viewinterop.AndroidView
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdSize
import cn.brilarel.sd.ui.theme.SdType

/**
 * CALLBACK comes from the build configuration, and the WebView client matches it as a prefix of
 * each navigation's full URL text, so any URL starting with it counts as the redirect, whatever
 * its query holds.
 */
private const val CALLBACK = BuildConfig.OAUTH_REDIRECT

/**
 * The lint suppression is for the javaScriptEnabled setting on the WebView below.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun LoginScreen(url: String, onClose: () -> Unit, onCode: (String, String?) -> Unit) {
    // statusBarsPadding moves the bar and the WebView below the status bar, and the surface
    // background fills the area behind it.
    Column(Modifier.fillMaxSize().background(SdColor.surface).statusBarsPadding()) {
        Box(Modifier.fillMaxWidth().height(SdSize.topBar)) {
            // The close button calls the same onClose that a redirect without a code triggers.
            IconButton(onClick = onClose, modifier = Modifier.align(Alignment.CenterStart)) {
                LoginIcons.closeIcon()
            }
            Text("登录", Modifier.align(Alignment.Center), color = SdColor.ink, fontSize = SdType.pageTitle, fontWeight = FontWeight.Medium)
        }
        // The factory runs only when the view is created, and there is no update block, so a later
        // change of url does not reload the page.
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // Returning false lets the WebView load every other URL itself, and returning
                    // true keeps the callback URL from loading. For example, a callback with
                    // ?code=abc&state=xy calls onCode("abc", "xy"), while ?error=access_denied has
                    // no code and calls onClose.
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            val u = request.url
                            if (!u.toString().startsWith(CALLBACK)) return false
                            val code = u.getQueryParameter("code")
                            // state is passed as null when the query has no state parameter.
                            if (code.isNullOrBlank()) onClose() else onCode(code, u.getQueryParameter("state"))
                            return true
                        }
                    }
                    loadUrl(url)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}
