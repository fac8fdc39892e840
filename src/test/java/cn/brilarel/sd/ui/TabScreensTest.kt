package cn.brilarel.sd.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.brilarel.sd.Stand
import cn.brilarel.sd.hostingActivity
import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.data.CatalogLine
import cn.brilarel.sd.data.CatalogProduct
import cn.brilarel.sd.data.CatalogRepo
import cn.brilarel.sd.data.Order
import cn.brilarel.sd.data.PlatformRepo
import cn.brilarel.sd.data.UserPrefs
import cn.brilarel.sd.ui.screens.FavoritesScreen
import cn.brilarel.sd.ui.screens.HomeScreen
import cn.brilarel.sd.ui.screens.OrdersScreen
import cn.brilarel.sd.ui.screens.ProductsScreen
import cn.brilarel.sd.ui.screens.ProfileScreen
import cn.brilarel.sd.ui.theme.SdTheme
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The tab screens composed as SdApp composes them, against the stand-in server. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class TabScreensTest {
    private val rule = createComposeRule()
    @get:Rule
    val chain = hostingActivity(rule)

    init { Stand.server; Stand.logout(); runBlocking { CatalogRepo.load() } }

    private val catalog get() = CatalogRepo.catalog!!

    @Test
    fun homeShowsTheCatalog() {
        Stand.login()
        UserPrefs.clearRecent()
        UserPrefs.markViewed("smart-cs")
        val unread = runBlocking { PlatformRepo.unreadCount() }
        assertTrue(unread > 0)
        val opened = mutableListOf<Any>()
        rule.setContent {
            SdTheme {
                val profile = Auth.profile
                HomeScreen(
                    catalog = CatalogRepo.catalog,
                    onProductClick = { p: CatalogProduct -> UserPrefs.markViewed(p.id); opened += p },
                    onGoLine = { l: CatalogLine -> opened += l },
                    onGoAll = { opened += "all" },
                    onConsult = { opened += "consult" },
                    onOpenMessages = { opened += "messages" },
                    onGoMine = { opened += "mine" },
                    userName = profile?.name ?: profile?.phone,
                    userSub = profile?.sub,
                    unreadMessages = unread,
                )
            }
        }
        rule.onNodeWithText("STARBRIDGE").assertExists()
        rule.onNodeWithText("最近查看").assertExists()
        rule.onNodeWithText("$unread").assertExists()
        rule.onNodeWithText("全部 ${catalog.products.size} 个").assertExists()
        // standard price without a trailing ".0"; subscriptions per year; the quote-only products stay out
        rule.onNodeWithText("¥99 起").assertExists()
        rule.onNodeWithText("¥199/年").assertExists()
        rule.onNodeWithText("企业官网建设").assertDoesNotExist()

        rule.onNodeWithText("开发者").performClick()
        rule.onNodeWithText("云主机").performClick()
        rule.onNodeWithText("快速办理").performClick()
        assertEquals(listOf(catalog.lineOf("dev")!!, catalog.find("cloud-host")!!, "consult"), opened)
        rule.onNodeWithText("最近查看").assertExists()
        assertEquals("cloud-host", UserPrefs.recent.first())
    }

    @Test
    fun productsByLineAndBySearch() {
        val opened = mutableListOf<CatalogProduct>()
        rule.setContent { SdTheme { ProductsScreen(CatalogRepo.catalog, { opened += it }, "biz", {}) } }
        rule.onNodeWithText("智能客服").assertExists()
        rule.onNodeWithText("云主机").assertDoesNotExist()

        rule.onNodeWithText("全部").performClick()
        rule.onNodeWithText("云主机").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("网关")
        rule.onNodeWithText("智能客服").assertDoesNotExist()
        rule.onNodeWithText("API 网关").performClick()
        assertEquals(listOf(catalog.find("api-gateway")), opened)

        rule.onNode(hasSetTextAction()).performTextInput("没有这个")
        rule.onNodeWithText("没有匹配的产品").assertExists()
    }

    @Test
    fun favouritesListTheFavouredProducts() {
        UserPrefs.toggleFavorite("ai-copy")
        val opened = mutableListOf<CatalogProduct>()
        var back = false
        try {
            rule.setContent { SdTheme { FavoritesScreen(CatalogRepo.catalog, { back = true }, { opened += it }) } }
            rule.onNodeWithText("AI 创作工坊").assertDoesNotExist()
            rule.onNodeWithText("智能文案").performClick()
            rule.onNodeWithContentDescription("返回").performClick()
            assertEquals(listOf(catalog.find("ai-copy")), opened)
            assertTrue(back)
            UserPrefs.toggleFavorite("ai-copy")
            rule.onNodeWithText("还没有收藏的产品").assertExists()
        } finally {
            if (UserPrefs.isFavorite("ai-copy")) UserPrefs.toggleFavorite("ai-copy")
        }
    }

    @Test
    fun ordersNeedLoginThenFilterByStatus() {
        var logins = 0
        val opened = mutableListOf<Order>()
        rule.setContent { SdTheme { OrdersScreen(onProductByName = { opened += it }, onLogin = { logins++ }) } }
        rule.onNodeWithText("登录账号").performClick()
        assertEquals(1, logins)

        Stand.login()
        val (paid, pending) = runBlocking {
            val a = Auth.post("/api/v1/orders", JSONObject().put("productId", "cloud-host").put("amountCents", 9900)).getString("orderNo")
            Auth.post("/api/v1/orders/$a/pay", JSONObject().put("channel", "balance"))
            a to Auth.post("/api/v1/orders", JSONObject().put("productId", "ai-copy").put("amountCents", 19900)).getString("orderNo")
        }
        rule.waitUntil(5000) { rule.onAllNodesWithText(paid, substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(pending, substring = true).assertExists()

        rule.onNodeWithText("待支付 ·", substring = true).performClick()
        rule.onNodeWithText(paid, substring = true).assertDoesNotExist()
        rule.onNodeWithText("已支付 ·", substring = true).performClick()
        rule.onNodeWithText(pending, substring = true).assertDoesNotExist()
        rule.onNodeWithText(paid, substring = true).performClick()
        assertEquals(paid, opened.single().orderNo)
        assertEquals("cloud-host", opened.single().productId)
    }

    @Test
    fun profileRowsAndLogout() {
        Stand.login()
        val opened = mutableListOf<String>()
        rule.setContent {
            SdTheme {
                ProfileScreen(
                    profile = Auth.profile,
                    onLogin = { opened += "login" },
                    onLogout = { Auth.logout() },
                    onAvatar = { opened += "avatar" },
                    onWallet = { opened += "wallet" },
                    onGoOrders = { opened += "orders" },
                    onInvoices = { opened += "invoices" },
                    onTickets = { opened += "tickets" },
                    onOpenMessages = { opened += "messages" },
                    onFavorites = { opened += "favorites" },
                    onRealname = { opened += "realname" },
                    onOpen = { url, title -> opened += "$title $url" },
                    onSupport = { opened += "support" },
                    onRefresh = { opened += "update" },
                    unreadMessages = 2,
                )
            }
        }
        val p = Auth.profile!!
        rule.onNodeWithText(p.name!!).assertExists()
        rule.onNodeWithText(p.member.name).assertExists()
        rule.onNodeWithText(cn.brilarel.sd.data.Money.display(p.wallet.balanceCents)).assertExists()
        rule.onNodeWithText("2 条未读").assertExists()
        for (row in listOf("我的钱包", "我的订单", "发票管理", "工单与售后", "消息通知", "检查更新", "服务条款")) {
            rule.onNodeWithText(row).performClick()
        }
        assertEquals(listOf("wallet", "orders", "invoices", "tickets", "messages", "update",
            "服务条款 https://user.portal.example/terms"), opened)

        rule.onNodeWithText("退出登录").performClick()
        rule.onNodeWithText("点击登录").assertExists()
        rule.onNodeWithText("退出登录").assertDoesNotExist()
        assertTrue(!Auth.isLoggedIn())
    }
}
