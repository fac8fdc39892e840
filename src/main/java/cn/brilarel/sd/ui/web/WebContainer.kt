/*
 * Hosts a web page inside a Compose screen through a WebView, with a top bar, a progress line, an
 * error panel, a loading overlay and a payment confirmation dialog. Page scripts reach native code
 * through the object registered as SdNative, which receives a BridgeHost that writes into this
 * composable's state, a BridgeGuard bound to the allowed-host set, and the coroutine scope. The
 * WebViewClient runs the token lifecycle: app-load pages get a freshly rotated token in
 * window.__SD_BRIDGE_TOKEN, and other pages invalidate it. After each load it injects style fixes
 * and shell stripping, plus request interceptors on app-load pages. Back navigation, toasts and
 * disposal all work through the single webRef.
 */
package cn.brilarel.sd.ui.web

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import cn.brilarel.sd.data.Api
import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.data.Money
import cn.brilarel.sd.ui.components.SdOutlineButton
import cn.brilarel.sd.ui.components.SdTopBar
import cn.brilarel.sd.ui.components.isAppLoadUrl
import cn.brilarel.sd.ui.components.openInBrowser
import cn.brilarel.sd.ui.theme.SdColor
import org.json.JSONObject

/**
 * 套壳 WebView 容器。返回键优先在 WebView 内后退，无可后退时关闭。
 *
 * - 页面开始加载时注入排版基线样式，加载完成后注入样式修正与站点壳层剥离脚本
 * - 首页 URL 经 BridgeGuard 下发 Token，并注入 window.open/fetch/XMLHttpRequest 拦截器
 * - 支付确认对话框由 PayCoordinator 驱动
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebContainer(
    url: String,
    title: String,
    onClose: () -> Unit,
    onOpenPage: (url: String, title: String) -> Unit,
    onLogin: () -> Unit,
) = key(url) {
    // Keyed on url: when SdApp replaces the entry (nav.openPage), the new page gets its own WebView,
    // allowed hosts, guard and callbacks instead of the first page's.
    // Handed to SdJsBridge, so bridge coroutines live only as long as this composition.
    val scope = rememberCoroutineScope()
    // Ranges from 0 to 100. The bar below shows only for values 1..99, so it hides both before any
    // load and once a load completes.
    var progress by remember { mutableIntStateOf(0) }
    // Starts from the caller's title. While it stays blank, onReceivedTitle or onPageFinished fill
    // it from the page.
    var pageTitle by remember { mutableStateOf(title) }
    // Set only by main-frame errors. While non-null, an opaque panel covers the WebView.
    var pageError by remember { mutableStateOf<String?>(null) }
    // Toggled by page script through BridgeHost.setLoading.
    var overlay by remember { mutableStateOf(false) }
    // Null until the factory has run and again after disposal. Back handling, toasts and reload
    // all check it.
    var webRef by remember { mutableStateOf<WebView?>(null) }

    // 容器内允许加载的 host：入口页 host、API host 及固定的附加 host
    val urlHost = remember(url) { runCatching { Uri.parse(url).host.orEmpty() }.getOrDefault("") }
    // Has no remember key, so it is computed once per composition. A parse failure or a missing
    // host yields an empty string, which the set below drops.
    val apiHost = remember { runCatching { Uri.parse(Api.base).host.orEmpty() }.getOrDefault("") }
    val allowedHosts = remember(urlHost) {
        setOf(urlHost, apiHost, "auth.example").filter { it.isNotBlank() }.toSet()
    }
    // The guard reads the host set through a lambda rather than a copied list.
    val guard = remember(allowedHosts) { BridgeGuard({ allowedHosts }) }
    // Holds at most the one pending payment request read as coordinator.current. That value
    // decides whether the dialog at the end is shown.
    val coordinator = remember { PayCoordinator() }

    // Remembered without keys, so the same object, and the callbacks it captured on first
    // composition, serve the WebView for its whole life.
    val host = remember {
        object : BridgeHost {
            override fun close() = onClose()
            override fun openPage(url: String, title: String) = onOpenPage(url, title)
            override fun setTitle(title: String) {
                if (title.isNotBlank()) pageTitle = title
            }
            override fun toast(text: String) {
                // Does nothing when the WebView has not been created yet or has already been
                // disposed.
                webRef?.context?.let { ctx -> Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show() }
            }
            /**
             * A logout reported by the page has no effect in this container.
             */
            override fun onLogout() {}
            override fun setLoading(visible: Boolean) { overlay = visible }
            /**
             * Suspends until the dialog below calls coordinator.approve or coordinator.reject,
             * either from its buttons or by being dismissed.
             */
            override suspend fun confirmPay(orderNo: String, amountCents: Long, subject: String): Boolean =
                coordinator.ask(orderNo, amountCents, subject)
            override fun onLoginNeeded() = onLogin()
        }
    }

    // Shared by the system back key and the top bar, so both first step back through WebView
    // history and close only when no history is left.
    fun goBackOrClose() {
        val w = webRef
        if (w != null && w.canGoBack()) w.goBack() else onClose()
    }
    BackHandler(onBack = { goBackOrClose() })

    Column(Modifier.fillMaxSize().background(SdColor.bg).statusBarsPadding()) {
        SdTopBar(
            title = pageTitle,
            onBack = { goBackOrClose() },
        )
        // The 5 set in onPageStarted makes the bar appear at once. The 100 set in onPageFinished
        // hides it.
        if (progress in 1..99) {
            LinearProgressIndicator(
                progress = { progress / 100f },
                modifier = Modifier.fillMaxWidth().height(1.5.dp),
                color = SdColor.brand,
                trackColor = SdColor.lineSoft,
            )
        }
        // Children are stacked in order: WebView, then the error panel, then the overlay. Later
        // children draw on top.
        Box(Modifier.fillMaxSize()) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    WebView(ctx).apply {
                        // Disables file and content URLs, zoom and autoplay without a gesture.
                        // MIXED_CONTENT_NEVER_ALLOW keeps https pages from loading http
                        // subresources.
                        settings.apply {
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            loadWithOverviewMode = true
                            useWideViewPort = true
                            setSupportZoom(false)
                            builtInZoomControls = false
                            displayZoomControls = false
                            allowFileAccess = false
                            allowContentAccess = false
                            mediaPlaybackRequiresUserGesture = true
                            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                            // 标识自己为套壳容器
                            userAgentString = userAgentString + " SdApp/1.0"
                        }
                        // Registered before loadUrl so SdNative exists from the first document.
                        // The injected interceptors post their reports through it.
                        addJavascriptInterface(SdJsBridge(this, scope, host, guard), SdJsBridge.NAME)

                        webViewClient = object : WebViewClient() {
                            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                                // Also clears a previous error, so a new navigation removes the
                                // error panel.
                                progress = 5
                                pageError = null
                                // 首页 URL 注入新 Token；非首页不注入，作废旧 Token
                                if (url.isAppLoadPage()) {
                                    // Rotate must come before current(), so the page receives the
                                    // new token and the guard no longer accepts the earlier one.
                                    guard.rotate()
                                    view.evaluateJavascript(
                                        "window.__SD_BRIDGE_TOKEN=${jsQuote(guard.current())};", null
                                    )
                                } else {
                                    // Leaves no valid token while a page outside the app-load set
                                    // is showing.
                                    guard.invalidate()
                                }
                                // 1) 注入排版基线样式（max-width/字号/滚动条/隐藏被剥离元素）
                                view.evaluateJavascript(
                                    "(function(){var s=document.createElement('style');" +
                                    "s.textContent=${jsQuote(ShellScripts.LAYER1_CSS)};" +
                                    "(document.head||document.documentElement).appendChild(s);})();",
                                    null,
                                )
                            }
                            override fun onPageFinished(view: WebView, url: String?) {
                                // Forces completion even if onProgressChanged stopped below 100.
                                progress = 100
                                // 再注一次 Token
                                if (url.isAppLoadPage()) {
                                    // Writes the same token again without rotating, so
                                    // guard.current() still matches what was issued at page start
                                    // and page scripts find it after load.
                                    view.evaluateJavascript(
                                        "window.__SD_BRIDGE_TOKEN=${jsQuote(guard.current())};", null
                                    )
                                }
                                // 2) 异常样式归一化（极小字/畸形圆角）
                                view.evaluateJavascript(ShellScripts.LAYER1_TYPOGRAPHY, null)
                                // 3) 移除站点自带 header/footer/浮层/重复标题等壳层
                                view.evaluateJavascript(ShellScripts.LAYER2_STRIP, null)
                                // 4) JS 拦截器（window.open/链接点击/fetch/XMLHttpRequest 统一拦）
                                if (url.isAppLoadPage()) {
                                    // The script is a function called with two JS array literals:
                                    // the allowed hosts and the FORBIDDEN_PATHS patterns, each
                                    // tested as a case-insensitive RegExp. window.__sdIntercepted
                                    // installs it once per document. It makes window.open return
                                    // null. It cancels clicks on non-http(s) links, and sends
                                    // cross-origin link clicks to nav.openPage instead. fetch and
                                    // XHR calls to hosts outside the list, and same-origin calls
                                    // whose path matches a pattern, are rejected, and each block
                                    // is reported through shell.report. URLs that fail to parse
                                    // pass through untouched.
                                    val js = ShellScripts.LAYER3_INTERCEPT + "(" +
                                        ShellScripts.jsStringArray(allowedHosts.toList()) + ", " +
                                        ShellScripts.jsStringArray(ShellScripts.FORBIDDEN_PATHS) + ");"
                                    // Runs after stripping, so the host list reflects allowedHosts
                                    // as remembered when the client was built.
                                    view.evaluateJavascript(js, null)
                                }
                                // Fallback when neither the caller nor onReceivedTitle supplied a
                                // title.
                                if (pageTitle.isBlank()) pageTitle = view.title.orEmpty()
                            }
                            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                                // Failed images, scripts and other subresources are ignored. Only
                                // the document itself raises the error panel.
                                if (request.isForMainFrame) {
                                    // Uses a fixed message when the WebView gives no description.
                                    pageError = error.description?.toString() ?: "页面加载失败"
                                }
                            }
                            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                                val u = request.url
                                val scheme = u.scheme ?: return true
                                if (scheme != "http" && scheme != "https") return true
                                val urlHost = u.host ?: return true
                                if (urlHost in allowedHosts) return false   // 白名单 host 在容器内打开
                                openInBrowser(view.context, u.toString())
                                return true
                            }
                        }
                        webChromeClient = object : WebChromeClient() {
                            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                                // Overwrites the provisional 5 with real progress.
                                progress = newProgress
                            }
                            override fun onReceivedTitle(view: WebView?, t: String?) {
                                // Never replaces a title already set by the caller or by setTitle.
                                if (pageTitle.isBlank() && !t.isNullOrBlank()) pageTitle = t
                            }
                        }
                        // The only load: a new url gets a new WebView through key(url).
                        loadUrl(url)
                    }.also { webRef = it }
                },
            )
            // Covers the WebView completely. Reload clears the error first, so a repeat failure
            // shows the panel again through onReceivedError.
            pageError?.let { err ->
                Box(Modifier.fillMaxSize().background(SdColor.bg), contentAlignment = Alignment.Center) {
                    Column(Modifier.padding(32.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("页面暂时打不开", color = SdColor.ink, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                        Text(err, color = SdColor.inkTertiary, fontSize = 12.sp)
                        Box(Modifier.height(8.dp))
                        SdOutlineButton("重新加载", onClick = {
                            pageError = null
                            webRef?.reload()
                        })
                    }
                }
            }
            // The translucent surface blocks taps on the page while a bridge call has asked for
            // the loading state.
            if (overlay) {
                Box(Modifier.fillMaxSize().background(SdColor.surface.copy(alpha = 0.72f)), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = SdColor.brand)
                }
            }
        }
    }

    // 内嵌支付确认对话框
    coordinator.current?.let { req ->
        AlertDialog(
            onDismissRequest = { coordinator.reject() },
            title = PayDialogLabels.balancePayTitle,
            text  = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Shows the subject, amount and balance exactly as given. The balance is not
                    // compared against the amount here.
                    Text(req.subject, color = SdColor.ink, fontSize = 14.sp)
                    Text(Money.display(req.amountCents), color = SdColor.ink, fontSize = 22.sp, fontWeight = FontWeight.Medium)
                    // Falls back to zero when no profile or wallet is loaded.
                    val balance = Auth.profile?.wallet?.balanceCents ?: 0L
                    Text("钱包余额 ${Money.display(balance)}", color = SdColor.inkTertiary, fontSize = 12.sp)
                }
            },
            confirmButton = { TextButton(onClick = { coordinator.approve() }, content = PayDialogLabels.confirmPayLabel) },
            dismissButton = { TextButton(onClick = { coordinator.reject() }, content = PayDialogLabels.cancelLabel) },
            containerColor = SdColor.surface,
        )
    }

    // The Unit key means setup runs once and the cleanup runs only when this composable leaves
    // composition.
    DisposableEffect(Unit) {
        onDispose {
            // Stops loading and blanks the page before destroy, so no page script keeps running.
            // Clearing webRef afterwards turns later toasts and back presses into no-ops or plain
            // closes.
            webRef?.apply {
                stopLoading()
                loadUrl("about:blank")
                destroy()
            }
            webRef = null
        }
    }
}

/** 把 Kotlin 字符串转成给 evaluateJavascript 用的 JS 字符串字面量（保留 \n 等字符）。 */
private fun jsQuote(s: String): String {
    // JSONObject.quote wraps the text in double quotes and escapes quotes, backslashes and control
    // characters. For example, a"b becomes "a\"b", which stays safe inside an evaluateJavascript
    // string.
    return JSONObject.quote(s)
}

/**
 * Lets the nullable URL from WebViewClient callbacks be passed to isAppLoadUrl directly.
 */
private fun String?.isAppLoadPage(): Boolean = isAppLoadUrl(this)
