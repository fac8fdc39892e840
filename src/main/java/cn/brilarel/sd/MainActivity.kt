/*
 * Guards startup against launches that die before their first frame. onCreate reads the boot stage
 * and crash text left by the previous run through BootTrace, and if either shows a failure it
 * clears both and shows a plain View-based recovery page instead of the Compose UI. Otherwise it
 * marks stages 3 and 4 around setContent, and a one-shot pre-draw listener marks stage 5 and
 * clears the boot trace. An exception during setup is saved as crash text and shown on the same
 * recovery page.
 */
package cn.brilarel.sd

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import cn.brilarel.sd.data.Api
import cn.brilarel.sd.data.AppUpdate
import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.data.AvatarStore
import cn.brilarel.sd.data.CatalogProduct
import cn.brilarel.sd.data.CatalogRepo
import cn.brilarel.sd.data.LedgerItem
import cn.brilarel.sd.data.Money
import cn.brilarel.sd.data.Order
import cn.brilarel.sd.data.PriceMode
import cn.brilarel.sd.data.UpdateInfo
import cn.brilarel.sd.data.UserPrefs
import cn.brilarel.sd.ui.components.EmptyState
import cn.brilarel.sd.ui.components.SdTag
import cn.brilarel.sd.ui.components.SdTopBar
import cn.brilarel.sd.ui.components.UpdateHost
import cn.brilarel.sd.ui.components.isAppLoadUrl
import cn.brilarel.sd.ui.components.isPlatformAccountUrl
import cn.brilarel.sd.ui.components.openInBrowser
import cn.brilarel.sd.ui.screens.AiChatScreen
import cn.brilarel.sd.ui.screens.AiCreateScreen
import cn.brilarel.sd.ui.screens.AvatarScreen
import cn.brilarel.sd.ui.screens.ConsultScreen
import cn.brilarel.sd.ui.screens.FavoritesScreen
import cn.brilarel.sd.ui.screens.HomeScreen
import cn.brilarel.sd.ui.screens.InvoicesScreen
import cn.brilarel.sd.ui.screens.LaunchSplash
import cn.brilarel.sd.ui.screens.MessagesScreen
import cn.brilarel.sd.ui.screens.OrdersScreen
import cn.brilarel.sd.ui.screens.ProductDetailScreen
import cn.brilarel.sd.ui.screens.ProductsScreen
import cn.brilarel.sd.ui.screens.ProfileScreen
import cn.brilarel.sd.ui.screens.RealnameScreen
import cn.brilarel.sd.ui.screens.RechargeScreen
import cn.brilarel.sd.ui.screens.TicketsScreen
import cn.brilarel.sd.ui.screens.WalletScreen
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSize
import cn.brilarel.sd.ui.theme.SdTheme
import cn.brilarel.sd.ui.theme.SdType
import cn.brilarel.sd.ui.web.WebContainer
import java.io.PrintWriter
import java.io.StringWriter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Nullable because it is assigned only inside the try block; if setup fails first, the login
     * callback's safe call does nothing.
     */
    private var loginLauncher: ActivityResultLauncher<Intent>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stages 1 to 4 count as an interrupted launch, for example 4 means content was set but no
        // frame drew; any other stage value passes this check unless crash text exists.
        val previousStage = BootTrace.previousStage()
        val previousCrash = BootTrace.previousCrash()
        if ((previousStage in BootTrace.S_APP..BootTrace.S_COMPOSED) || previousCrash != null) {
            // The previous launch did not reach its first frame or crashed: show the recovery page instead.
            BootTrace.clearBoot(this)
            // Both records are cleared before the recovery page shows, so the reopen button starts
            // a clean launch instead of returning here.
            BootTrace.clearCrash(this)
            showRecovery(previousStage, previousCrash)
            return
        }

        // Stage 3: activity created, content not yet set.
        BootTrace.mark(this, BootTrace.S_ACTIVITY)

        // Catches any Throwable, errors included, so a setup failure still ends on a visible page.
        try {
            enableEdgeToEdge()

            // Registered during onCreate, before the activity starts, which
            // registerForActivityResult requires; the callback ignores the login result.
            loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

            setContent {
                SdTheme {
                    // rememberSaveable keeps the flag across configuration changes, so a rotation
                    // does not replay the splash.
                    var splashShown by rememberSaveable { mutableStateOf(false) }

                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        SdApp(
                            onStartLogin = {
                                loginLauncher?.launch(Auth.buildAuthorizeIntent())
                            },
                        )
                        // The splash draws above the app until it reports completion.
                        if (!splashShown) {
                            LaunchSplash(
                                ready = CatalogRepo.catalog != null,
                                versionName = BuildConfig.VERSION_NAME,
                                onFinish = { splashShown = true },
                            )
                        }
                    }
                }
            }
            // Stage 4: content set; stage 5 is marked once the first frame is about to draw.
            BootTrace.mark(this, BootTrace.S_COMPOSED)
            // Called after stage 4 is marked, so the listener's stage 5 always follows it.
            clearTraceOnFirstFrame()
        } catch (throwable: Throwable) {
            showBootFailure(throwable)
        }
    }

    private fun clearTraceOnFirstFrame() {
        val observer = window.decorView.viewTreeObserver
        // onPreDraw runs just before the first frame is drawn, which is the point where the launch
        // counts as successful.
        observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Removing itself makes the marks run once; runCatching absorbs the
                // IllegalStateException thrown when the captured observer is no longer alive.
                runCatching { observer.removeOnPreDrawListener(this) }
                BootTrace.mark(this@MainActivity, BootTrace.S_FRAME)
                BootTrace.clearBoot(this@MainActivity)
                // Returning true lets the pending frame draw.
                return true
            }
        })
    }

    private fun showRecovery(stage: Int, previousCrash: String?) {
        // Any stage outside 1..4 becomes 0, which drops the stage line, for example when only
        // crash text triggered recovery.
        val safeStage = stage.takeIf { it in BootTrace.S_APP..BootTrace.S_COMPOSED } ?: 0
        val detail = buildString {
            append("version=${BuildConfig.VERSION_NAME}(${BuildConfig.VERSION_CODE})\n")
            append("android=API")
            append(Build.VERSION.SDK_INT)
            append("\n")
            append("model=")
            append(Build.MODEL.orEmpty())
            append('\n')
            if (safeStage > 0) {
                append("stage=")
                append(safeStage)
                append(' ')
                append(BootTrace.stageName(safeStage))
                append('\n')
            }
            append("\n")
            // With no stored crash text, a fixed note says no Java exception was caught and the
            // process was ended by the system or native code.
            append(previousCrash ?: "没有捕获到 Java 异常：进程被系统或底层直接终止。")
        }
        renderRecoveryPage(detail, showWebFallback = true)
    }

    private fun showBootFailure(throwable: Throwable) {
        // Prints the full stack trace into a string, falling back to toString() if printing fails.
        val detail = runCatching {
            StringWriter().also { writer ->
                throwable.printStackTrace(PrintWriter(writer))
            }.toString()
        }.getOrElse { throwable.toString() }
        // Stored so the next onCreate also sees this failure; reopening shows recovery once more,
        // which then clears it.
        BootTrace.writeCrash(this, detail)
        renderRecoveryPage(
            detail = "version=${BuildConfig.VERSION_NAME}(${BuildConfig.VERSION_CODE})\n\n$detail",
            showWebFallback = true,
        )
    }

    private fun renderRecoveryPage(detail: String, showWebFallback: Boolean) {
        val density = resources.displayMetrics.density
        // Converts dp to pixels with truncation, for example dp(5) at density 2.75 gives 13.
        fun dp(value: Int): Int = (value * density).toInt()

        val title = TextView(this).apply {
            text = "刚才没能打开"
            textSize = 20f
            setTextColor(0xFF14171A.toInt())
        }

        val message = TextView(this).apply {
            text = "我们已经记录了这次故障。你可以重新打开试试，或者先用网页版继续。"
            textSize = 14f
            setTextColor(0xFF6B7280.toInt())
            setLineSpacing(dp(5).toFloat(), 1f)
            setPadding(0, dp(10), 0, 0)
        }

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(96), dp(28), dp(28))
            setBackgroundColor(0xFFFFFFFF.toInt())
            addView(title)
            addView(message)
        }

        val primaryButton = actionRow("重新打开", primary = true) {
            // NEW_TASK with CLEAR_TASK drops this task's activities and starts a fresh
            // MainActivity, so onCreate reruns its boot checks.
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
        }
        layout.addView(
            primaryButton,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).also { it.topMargin = dp(28) },
        )
        // Both callers pass true, so the web button is always added.
        if (showWebFallback) {
            layout.addView(
                actionRow("用网页版打开", primary = false) {
                    startActivity(Intent(this@MainActivity, FallbackWebActivity::class.java))
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).also { it.topMargin = dp(12) },
            )
        }
        layout.addView(
            TextView(this).apply {
                text = "复制诊断信息"
                textSize = 12f
                setTextColor(0xFF9CA3AF.toInt())
                isClickable = true
                setPadding(0, dp(22), 0, 0)
                setOnClickListener {
                    // Clipboard failures are swallowed; the toast only appears if setPrimaryClip
                    // returned normally.
                    runCatching {
                        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
                            .setPrimaryClip(ClipData.newPlainText("crash", detail))
                        Toast.makeText(this@MainActivity, "已复制", Toast.LENGTH_SHORT).show()
                    }
                }
            },
        )

        // The detail text is never displayed, only copied; the ScrollView lets the page scroll on
        // short screens.
        setContentView(
            ScrollView(this).apply {
                setBackgroundColor(0xFFFFFFFF.toInt())
                addView(layout)
            },
        )
    }

    /**
     * Builds a button-like TextView: primary is filled with white text, secondary is white with a
     * thin grey border.
     */
    private fun actionRow(label: String, primary: Boolean, action: () -> Unit): TextView {
        val density = resources.displayMetrics.density
        fun dp(value: Int): Int = (value * density).toInt()
        val background = GradientDrawable().apply {
            cornerRadius = 10f * density
            if (primary) {
                setColor(0xFFF4670F.toInt())
            } else {
                setColor(0xFFFFFFFF.toInt())
                // coerceAtLeast(1) keeps the border visible on low densities, for example density
                // 0.75 truncates to 0 and is raised to 1.
                setStroke((1f * density).toInt().coerceAtLeast(1), 0xFFE5E7EB.toInt())
            }
        }
        return TextView(this).apply {
            text = label
            gravity = Gravity.CENTER
            textSize = 15f
            setTextColor(if (primary) 0xFFFFFFFF.toInt() else 0xFF14171A.toInt())
            this.background = background
            isClickable = true
            setPadding(0, dp(14), 0, dp(14))
            setOnClickListener { action() }
        }
    }
}

/*
 * Hosts the app's whole Compose UI: a five-tab home area with a stack of full-screen pages drawn
 * over it, where only the last stack entry is shown. push and pop build a new list each time. The
 * stack survives process death by turning each screen into a separator-joined string and parsing
 * it back; entries that no longer parse are dropped. SdApp owns the shared state (tab, unread
 * count, wallet ledger, pending payment, toast text, update info) and passes it to screens through
 * callbacks. Effects reload data on cold start, account change, login change and resume, and
 * purchases branch by price mode into login, recharge, a payment dialog or a web entry page.
 */

/** The pages of SdApp's stack; Tabs is its root, under the five tabs. */
sealed class Screen {
    data object Tabs : Screen()
    data object Wallet : Screen()
    data object Recharge : Screen()
    data object Invoices : Screen()
    data object Tickets : Screen()
    data object Messages : Screen()
    data object Favorites : Screen()
    data object Avatar : Screen()
    data object Realname : Screen()
    data class Web(val url: String, val title: String) : Screen()
    data class Detail(val productId: String) : Screen()
    data class Products(val lineId: String?) : Screen()
    data class Consult(val source: String, val productId: String?) : Screen()
}

/** An order waiting for the balance-payment confirmation. */
data class PendingPay(val orderNo: String, val amountCents: Long, val subject: String)

/**
 * Saves the stack as a list of strings. On restore, entries that decode to null are dropped, and
 * if none survive the stack falls back to the tab root, so stack.last() never meets an empty list.
 */
private val SCREEN_STACK_SAVER = listSaver<List<Screen>, Any>(
    save = { it.map(::encode) },
    restore = { raw -> raw.mapNotNull { decodeScreen(it as String) }.ifEmpty { listOf(Screen.Tabs) } },
)

/**
 * Joins the fields of one encoded screen: the first field is the screen kind, and the rest are its
 * arguments in fixed positions.
 */
private const val SEP = "\u0001"

/**
 * Inverse of decodeScreen. A null optional id is written as an empty field, and decodeScreen reads
 * a blank field back as null. Example: Products(null) becomes "products" plus the separator and
 * nothing, and restores as Products(null).
 */
private fun encode(screen: Screen): String = when (screen) {
    Screen.Tabs -> "tabs"
    is Screen.Web -> "web$SEP${screen.url}$SEP${screen.title}"
    is Screen.Detail -> "detail$SEP${screen.productId}"
    is Screen.Products -> "products$SEP${screen.lineId.orEmpty()}"
    // Screens without arguments encode as their bare kind, so decodeScreen matches them on the
    // whole string.
    Screen.Wallet -> "wallet"
    Screen.Recharge -> "recharge"
    Screen.Invoices -> "invoices"
    Screen.Tickets -> "tickets"
    Screen.Messages -> "messages"
    Screen.Favorites -> "favorites"
    Screen.Avatar -> "avatar"
    Screen.Realname -> "realname"
    is Screen.Consult -> "consult$SEP${screen.source}$SEP${screen.productId.orEmpty()}"
}

/**
 * Splits on the separator and dispatches on the first part. Unknown kinds, a web entry with a
 * blank URL and a detail entry without a product id all yield null, so the saver drops them.
 * Missing trailing parts are tolerated through getOrNull; for example, "consult" alone restores
 * with source "app-consult" and no product id.
 */
private fun decodeScreen(raw: String): Screen? {
    val parts = raw.split(SEP)
    return when (parts.firstOrNull()) {
        "tabs" -> Screen.Tabs
        "web" -> {
            // A saved login-exchange URL is reopened at its return target instead of going through
            // the exchange again.
            val url = parts.getOrNull(1)?.takeIf(String::isNotBlank)?.let(::restoreWebUrl)
                ?: return null
            // A missing title part restores as an empty title.
            Screen.Web(url, parts.getOrNull(2).orEmpty())
        }
        "detail" -> parts.getOrNull(1)?.takeIf(String::isNotBlank)?.let(Screen::Detail)
        "products" -> Screen.Products(parts.getOrNull(1)?.takeIf(String::isNotBlank))
        "wallet" -> Screen.Wallet
        "recharge" -> Screen.Recharge
        "invoices" -> Screen.Invoices
        "tickets" -> Screen.Tickets
        "messages" -> Screen.Messages
        "favorites" -> Screen.Favorites
        "avatar" -> Screen.Avatar
        "realname" -> Screen.Realname
        "consult" -> Screen.Consult(parts.getOrNull(1) ?: "app-consult", parts.getOrNull(2)?.takeIf(String::isNotBlank))
        else -> null
    }
}

/**
 * 恢复登录换票 URL 时，直接解出其中的 return 目标页。
 */
private fun restoreWebUrl(url: String): String {
    // Only URLs containing this path are rewritten. Any other URL, a failing parse or a blank
    // return parameter leaves the URL unchanged.
    if (!url.contains("/oauth/app-login")) return url
    val returnPath = runCatching { Uri.parse(url).getQueryParameter("return") }.getOrNull()
        ?.takeIf { it.isNotBlank() } ?: return url
    val host = runCatching { Uri.parse(Api.base).host }.getOrNull() ?: "account.example"
    return "https://$host${if (returnPath.startsWith("/")) returnPath else "/$returnPath"}"
}

@Composable
fun SdApp(onStartLogin: () -> Unit) {
    // The scope belongs to this composition, so coroutines launched from the callbacks below are
    // cancelled when SdApp leaves the composition.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // 底部 Tab + 模块栈覆盖其上。
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Always starts with Tabs at the bottom. Because pop never removes the last entry, the root
    // stays and stack.last() stays valid.
    var stack by rememberSaveable(stateSaver = SCREEN_STACK_SAVER) {
        mutableStateOf(listOf<Screen>(Screen.Tabs))
    }
    var unread by remember { mutableIntStateOf(0) }    // 消息未读数
    val ledger = remember { mutableStateOf<List<LedgerItem>>(emptyList()) }
    // True only while the login effect below or the wallet page is fetching the ledger; the wallet
    // screen receives it as its loading flag.
    var ledgerLoading by remember { mutableStateOf(false) }
    var payState by remember { mutableStateOf<PendingPay?>(null) }   // 支付确认弹窗
    var toast by remember { mutableStateOf<String?>(null) }          // 待显示的 Toast 文本
    var update by remember { mutableStateOf<UpdateInfo?>(null) }     // 在线更新信息

    // catalog stays null until CatalogRepo.load completes; the detail branch treats null as still
    // loading.
    val catalog = CatalogRepo.catalog
    val profile = Auth.profile

    // Both helpers assign a new list rather than mutating one, so the state write triggers
    // recomposition and the saver sees the change.
    val push: (Screen) -> Unit = { stack = stack + it }
    // Does nothing at the root, so the Tabs entry is never popped.
    val pop: () -> Unit = { if (stack.size > 1) stack = stack.dropLast(1) }

    // When logged out the count drops to zero at once; otherwise it is fetched in scope and
    // written back through the callback.
    fun refreshUnread() {
        if (!Auth.isLoggedIn()) { unread = 0; return }
        scope.launch { refreshUnreadCount { unread = it } }
    }

    // 冷启动加载产品目录
    LaunchedEffect(Unit) { CatalogRepo.load() }
    // 冷启动延后查一次版本更新
    LaunchedEffect(Unit) {
        // Runs once per composition lifetime, 2200 ms after the first composition.
        delay(2200)
        val info = AppUpdate.check().info ?: return@LaunchedEffect
        // A non-forced update is skipped when it has been snoozed for this versionCode; a forced
        // update is always shown.
        if (!info.force && AppUpdate.isSnoozed(ctx, info.versionCode)) return@LaunchedEffect
        update = info
    }
    // 换账号时载入对应头像
    LaunchedEffect(profile?.sub) { AvatarStore.load(profile?.sub) }
    // 登录态变更时刷新未读、画像与流水
    LaunchedEffect(Auth.isLoggedIn()) {
        // This effect restarts whenever the login flag read during composition flips. The unread
        // count is refreshed in both directions.
        refreshUnread()
        // On logout the ledger is cleared, so the next account never sees the previous account's
        // entries.
        if (!Auth.isLoggedIn()) { ledger.value = emptyList(); return@LaunchedEffect }
        Auth.refreshProfile()
        ledgerLoading = true
        // Failures from the request or parsing are swallowed, and any earlier
        // ledger list stays in place.
        runCatching { loadLedger() }.onSuccess { ledger.value = it }
        // Reset after both success and failure, because runCatching does not rethrow.
        ledgerLoading = false
    }
    // Also refreshes on every resume, so the badge catches up after returning to the app.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { refreshUnread() }

    // 应用内页面进 Web 栈；平台账号页先换票再打开；其余交给系统浏览器
    val openWeb: (String, String) -> Unit = { url, title ->
        if (isAppLoadUrl(url)) {
            // Pages the app can load itself go onto the stack as a web screen.
            push(Screen.Web(url, title))
        } else if (isPlatformAccountUrl(url)) {
            // The platform account route runs asynchronously; it receives push to open the
            // resulting page and a setter for failure messages.
            scope.launch { openPlatformAccount(url, title, push) { toast = it } }
        } else {
            // Every other URL leaves the app for the system browser.
            openInBrowser(ctx, url)
        }
    }
    // Records the view before pushing, so the recently viewed list already contains the product
    // when the detail page opens.
    val onProductClick = { p: CatalogProduct ->
        UserPrefs.markViewed(p.id)        // 记录最近浏览
        push(Screen.Detail(p.id))
    }
    // 询价或无标价的产品走其入口页；标准价进充值；其余生成待支付订单
    val buy: (CatalogProduct) -> Unit = { product ->
        if (product.mode != PriceMode.QUOTE && product.priceFrom != null) {
            // Priced, non-quote products split here. STANDARD products go to the recharge page
            // behind a login check; other priced modes need login and then request a payment.
            if (product.mode == PriceMode.STANDARD) {
                if (!Auth.isLoggedIn()) onStartLogin() else push(Screen.Recharge)
            } else if (!Auth.isLoggedIn()) {
                onStartLogin()
            } else {
                // placeOrder reports through callbacks: setting payState opens the confirmation
                // dialog below, and a message becomes a toast.
                scope.launch { placeOrder(product, onStartLogin, { pay -> payState = pay }) { m -> toast = m } }
            }
        } else {
            // Quote-mode products and products with a null priceFrom open their entry URL, which
            // openWeb then routes to the web stack, the account flow or the browser.
            openWeb(product.entryUrl, product.name)
        }
    }
    // refreshAfterPay hands back a fresh ledger list through the callback, which replaces the
    // wallet entries.
    val onPaid: () -> Unit = { scope.launch { refreshAfterPay { ledger.value = it } } }

    // 返回键：栈内有子页先出栈；顶层非首页 Tab 时回首页；只有首页才交给系统
    BackHandler(enabled = stack.size > 1 && stack.last() !is Screen.Web) { stack = stack.dropLast(1) }
    // The two handlers are never enabled together: the first needs more than one entry and a
    // non-web top, this one a single entry. With a web page on top, WebContainer handles back
    // itself; on the home tab at the root neither is enabled, so the system handles back.
    BackHandler(enabled = stack.size == 1 && tab != 0) { tab = 0 }

    // Only the top entry is composed, so screens underneath lose any state that is not saveable
    // while they are covered.
    val top = stack.last()
    when (top) {
        // Web 页由 WebContainer 自管返回（占满，不绘底 Tab）
        is Screen.Web -> {
            // The navigation callback replaces the current web entry instead of pushing, so back
            // skips the replaced page. A blank new title keeps the current title.
            WebContainer(top.url, top.title, pop, { url, t -> stack = stack.dropLast(1) + Screen.Web(url, t.ifBlank { top.title }) }, onLogin = onStartLogin)
        }

        // 二级详情：从目录查产品；目录尚未就绪时显示加载
        is Screen.Detail -> {
            // find returns null both while the catalog is null and when the id is absent; the
            // fallback tells the two cases apart.
            val p = catalog?.find(top.productId)
            if (p != null) {
                ProductDetailScreen(
                    p = p, catalog = catalog, onBack = pop,
                    onOrder = { openWeb(it.entryUrl, it.name) },
                    onBuy = buy,
                )
            } else {
                // A null catalog shows a spinner. A loaded catalog without the product shows the
                // removed-product empty state.
                DetailFallback(loading = catalog == null, onBack = pop)
            }
        }

        is Screen.Products -> {
            ProductsScreen(catalog, onProductClick, top.lineId, pop)
        }

        is Screen.Messages -> {
            // Going back refreshes the badge after reading messages. Opening a link pops the
            // messages page first, so back from the link skips it.
            MessagesScreen({ pop(); refreshUnread() }, { url, t -> pop(); openWeb(url, t) })
        }

        is Screen.Favorites -> {
            FavoritesScreen(catalog, pop, onProductClick)
        }

        is Screen.Avatar -> {
            // Shows the name, falling back to the phone number.
            AvatarScreen(profile?.name ?: profile?.phone, profile?.sub, pop)
        }
        is Screen.Realname -> {
            // After the real-name step, the profile is re-fetched so the new status shows.
            RealnameScreen(profile?.realname, pop) { scope.launch { Auth.refreshProfile() } }
        }

        is Screen.Tickets -> {
            TicketsScreen(pop, onStartLogin)
        }

        is Screen.Consult -> {
            // Opening tickets replaces the consult page rather than stacking on it.
            ConsultScreen(
                source = top.source,
                productId = top.productId,
                onBack = pop,
                onLogin = onStartLogin,
                onOpenTickets = { stack = stack.dropLast(1) + Screen.Tickets },
            )
        }

        is Screen.Recharge -> {
            // The balance is 0 when there is no profile or wallet. The payment page replaces the
            // recharge entry.
            RechargeScreen(
                balance = profile?.wallet?.balanceCents ?: 0L,
                onBack = pop,
                onLogin = onStartLogin,
                onOpenPayPage = { url -> stack = stack.dropLast(1) + Screen.Web(url, "支付") },
            )
        }

        is Screen.Invoices -> {
            InvoicesScreen(pop, onStartLogin)
        }

        is Screen.Wallet -> {
            // 每次进入钱包页重新载入流水，充值或网页支付之后与余额一致
            LaunchedEffect(Unit) {
                ledgerLoading = true
                runCatching { loadLedger() }.onSuccess { ledger.value = it }
                ledgerLoading = false
            }
            // Recharge and invoices check login before pushing, and fall back to onStartLogin.
            WalletScreen(
                profile = profile, ledger = ledger.value, loading = ledgerLoading, onBack = pop,
                onRecharge = { if (!Auth.isLoggedIn()) onStartLogin() else push(Screen.Recharge) },
                onInvoices = { if (Auth.isLoggedIn()) push(Screen.Invoices) else onStartLogin() },
                onLogin = onStartLogin,
            )
        }

        is Screen.Tabs -> {
            // Scaffold 不额外留系统 insets
            Scaffold(
                bottomBar = {
                    SdBottomBar(current = tab) { tab = it }
                },
                containerColor = SdColor.bg,
                contentWindowInsets = WindowInsets(0),
            ) { innerPadding ->
                // innerPadding holds only the bottom bar's space, since contentWindowInsets is
                // zero.
                Box(Modifier.fillMaxSize().padding(innerPadding)) {
                    // The else branch catches 4 and any other index, so an unexpected value still
                    // shows the profile.
                    when (tab) {
                        0 -> HomeScreen(
                            catalog = catalog,
                            onProductClick = onProductClick,
                            onGoLine = { push(Screen.Products(it.id)) },
                            onGoAll = { push(Screen.Products(null)) },
                            onConsult = { push(Screen.Consult("app-consult", null)) },
                            onOpenMessages = { if (Auth.isLoggedIn()) push(Screen.Messages) else onStartLogin() },
                            onGoMine = { tab = 4 },
                            userName = profile?.name ?: profile?.phone,
                            userSub = profile?.sub,
                            unreadMessages = unread,
                        )
                        1 -> AiChatScreen(onStartLogin) // AI聊天
                        2 -> AiCreateScreen(onStartLogin) { url, t -> openWeb(url, t) } // AI创作
                        // Resolves an order's product by id first, then by exact name match. If
                        // neither matches, it opens the full product list.
                        3 -> OrdersScreen(
                            onProductByName = { o: Order ->
                                val p = o.productId?.let { catalog?.find(it) } ?: catalog?.products?.find { it.name == o.productName }
                                if (p != null) onProductClick(p) else push(Screen.Products(null))
                            },
                            onLogin = onStartLogin,
                        )
                        else -> ProfileScreen(
                            profile = profile,
                            onLogin = onStartLogin,
                            onLogout = { Auth.logout() },
                            onAvatar = { if (Auth.isLoggedIn()) push(Screen.Avatar) else onStartLogin() },
                            onWallet = { if (Auth.isLoggedIn()) push(Screen.Wallet) else onStartLogin() },
                            onGoOrders = { tab = 3 },
                            onInvoices = { if (Auth.isLoggedIn()) push(Screen.Invoices) else onStartLogin() },
                            onTickets = { if (Auth.isLoggedIn()) push(Screen.Tickets) else onStartLogin() },
                            onOpenMessages = { if (Auth.isLoggedIn()) push(Screen.Messages) else onStartLogin() },
                            onFavorites = { push(Screen.Favorites) },
                            onRealname = { if (Auth.isLoggedIn()) push(Screen.Realname) else onStartLogin() },
                            onOpen = openWeb,
                            onSupport = { push(Screen.Consult("app-support", null)) },
                            onRefresh = { scope.launch { checkUpdate({ toast = it }, { update = it }) } },
                            unreadMessages = unread,
                        )
                    }
                }
            }
        }
    }

    // 支付确认（余额支付）
    payState?.let { p ->
        AlertDialog(
            onDismissRequest = { payState = null },
            confirmButton = { TextButton(onClick = { payState = null; scope.launch { payWithBalance(p, onPaid) { toast = it } } }) { Text("确认支付并开通") } },
            dismissButton = { TextButton(onClick = { payState = null }) { Text("取消") } },
            title = { Text("确认订单") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The dialog sits on top of whatever screen is shown while payState is set.
                // Confirming clears payState before payWithBalance starts, so the dialog closes at
                // once.
                Text(p.subject, color = SdColor.ink, fontSize = 14.sp)
                Text(Money.display(p.amountCents), color = SdColor.ink, fontSize = 22.sp, fontWeight = FontWeight.Medium)
                // The balance line falls back to zero when the profile has no wallet.
                Text("钱包余额 ${Money.display(profile?.wallet?.balanceCents ?: 0L)}", color = SdColor.inkTertiary, fontSize = 12.sp)
                Row(verticalAlignment = Alignment.Top) { SdTag("余额支付", color = SdColor.brand, bg = SdColor.brandSoft) }
            } },
            containerColor = SdColor.surface,
            shape = RoundedCornerShape(SdRadius.md),
        )
    }

    // 在线更新弹窗
    update?.let { u ->
        UpdateHost(u) { update = null }
    }

    // 以系统 Toast 显示提示，显示后清空
    toast?.let { msg ->
        LaunchedEffect(msg) {
            // Keyed on the message text. Clearing toast afterwards removes this effect, so the
            // same text can show again later.
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
            toast = null
        }
    }
}

/**
 * Shown when a detail id has no product: a top bar with back, then either a spinner or an empty
 * state.
 */
@Composable
private fun DetailFallback(loading: Boolean, onBack: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .background(SdColor.bg)
            .statusBarsPadding(),
    ) {
        SdTopBar(title = "产品详情", onBack = onBack)
        if (loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = SdColor.brand,
                    strokeWidth = 2.dp,
                )
            }
        } else {
            // Reached only once the catalog has loaded without this product.
            EmptyState("这个产品已下架", "去产品列表看看其他的", SdGlyph.grid)
        }
    }
}

/**
 * List order fixes the tab indices: onGoMine uses 4 and onGoOrders uses 3.
 */
private val tabs = listOf(
    TabItem("首页", SdGlyph.home),
    TabItem("探知", SdGlyph.sparkles),
    TabItem("创作", SdGlyph.wandSparkles),
    TabItem("订单", SdGlyph.receipt),
    TabItem("我的", SdGlyph.person),
)

/**
 * Draws a hairline over a row of five equal-width cells. Each whole cell is clickable and reports
 * its index; the selected one is drawn in the brand colour.
 */
@Composable
private fun SdBottomBar(current: Int, onSelect: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth().background(SdColor.surface)) {
        Box(Modifier.fillMaxWidth().height(SdSize.hairline).background(SdColor.line))
        // The inset padding comes before the height, so the bar's total height is the bottom bar
        // size plus the navigation bar inset.
        Row(
            Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .height(SdSize.bottomBar),
            verticalAlignment = Alignment.Top,
        ) {
            tabs.forEachIndexed { index, tab ->
                val isSel = current == index
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxSize()
                        .clickable { onSelect(index) },
                ) {
                    // 图标 + 标签成组居中
                    Column(
                        Modifier.align(Alignment.Center),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The label doubles as the icon's content description, and the tint
                        // follows selection.
                        Icon(
                            tab.icon, contentDescription = tab.label,
                            modifier = Modifier.size(SdSize.navIcon),
                            tint = if (isSel) SdColor.brand else SdColor.inkTertiary,
                        )
                        Spacer(Modifier.height(3.dp))
                        // The selected label is also set in medium weight, not only recoloured.
                        Text(
                            tab.label,
                            color = if (isSel) SdColor.brand else SdColor.inkTertiary,
                            fontSize = SdType.micro,
                            fontWeight = if (isSel) FontWeight.Medium else FontWeight.Normal,
                            letterSpacing = 0.3.sp,
                        )
                    }
                }
            }
        }
    }
}
