/*
 * Exercises the tab screens and the pages they open, starting signed out in a tall window so more
 * of each page composes without scrolling. Because of that, most steps use onNodeWithText
 * directly. Tests sign in midway where they need an account. They take expected values from
 * CatalogRepo, PlatformRepo, Auth.profile and UserPrefs instead of hard-coding them, and leave
 * each pushed page through the 返回 button.
 */
package cn.brilarel.sd.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.brilarel.sd.LoginActivity
import cn.brilarel.sd.MainActivity
import cn.brilarel.sd.Stand
import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.data.CatalogRepo
import cn.brilarel.sd.data.Money
import cn.brilarel.sd.data.PlatformRepo
import cn.brilarel.sd.data.UserPrefs
import cn.brilarel.sd.shows
import cn.brilarel.sd.started
import cn.brilarel.sd.tab
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The tab screens and the pages they open, run from MainActivity against the stand-in server. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class TabScreensTest {
    /**
     * Signs out at construction, so MainActivity starts each test with no account.
     */
    init { Stand.server; Stand.logout() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun back() = rule.onNodeWithContentDescription("返回").performClick()

    @Test
    fun homeShowsTheCatalog() {
        rule.started()
        Stand.login()
        // Recent views live in UserPrefs across tests. Clearing them keeps 最近查看 absent until a
        // product is opened below.
        UserPrefs.clearRecent()
        val unread = runBlocking { PlatformRepo.unreadCount() }
        assertTrue(unread > 0)
        // The unread count must appear somewhere on the home screen, for example on the message
        // badge.
        rule.shows("$unread")
        rule.onNodeWithText("STARBRIDGE").assertExists()
        rule.onNodeWithText("最近查看").assertDoesNotExist()
        // The total comes from the loaded catalog, so the catalog must be loaded by this point.
        rule.onNodeWithText("全部 ${CatalogRepo.catalog!!.products.size} 个").assertExists()
        // standard price without a trailing ".0"; subscriptions per year; the quote-only products stay out
        rule.onNodeWithText("¥99 起").assertExists()
        rule.onNodeWithText("¥199/年").assertExists()
        rule.onNodeWithText("企业官网建设").assertDoesNotExist()

        rule.onNodeWithText("开发者").performClick()
        rule.onNodeWithText("全部产品").assertExists()
        rule.onNodeWithText("API 网关").assertExists()
        // The developer line shows its own products only; 智能客服 belongs to 企业服务.
        rule.onNodeWithText("智能客服").assertDoesNotExist()
        back()
        rule.onNodeWithText("云主机").performClick()
        rule.onNodeWithText("产品详情").assertExists()
        back()
        rule.onNodeWithText("快速办理").performClick()
        rule.onNodeWithText("业务咨询").assertExists()
        back()
        rule.onNodeWithText("最近查看").assertExists()
        // 云主机 is the only product opened here, so it heads the recent list.
        assertEquals("cloud-host", UserPrefs.recent.first())
    }

    @Test
    fun productsByLineAndBySearch() {
        rule.started()
        rule.onNodeWithText("企业服务").performClick()
        rule.onNodeWithText("智能客服").assertExists()
        rule.onNodeWithText("云主机").assertDoesNotExist()

        rule.onNodeWithText("全部").performClick()
        rule.onNodeWithText("云主机").assertExists()
        // The search narrows whatever line filter is selected, here 全部.
        rule.onNode(hasSetTextAction()).performTextInput("网关")
        rule.onNodeWithText("智能客服").assertDoesNotExist()
        rule.onNodeWithText("API 网关").performClick()
        rule.onNodeWithText("产品详情").assertExists()
        rule.onNodeWithText("¥299/年").assertExists()

        back()
        // Whether or not the earlier query is still in the field, the resulting text matches no
        // product.
        rule.onNode(hasSetTextAction()).performTextInput("没有这个")
        rule.onNodeWithText("没有匹配的产品").assertExists()
    }

    @Test
    fun favouritesListTheFavouredProducts() {
        rule.started()
        // Set before the page opens; finally clears it whatever the outcome.
        UserPrefs.toggleFavorite("ai-copy")
        try {
            rule.tab("我的")
            rule.onNodeWithText("我的收藏").performClick()
            rule.onNodeWithText("AI 创作工坊").assertDoesNotExist()
            rule.onNodeWithText("智能文案").performClick()
            rule.onNodeWithText("产品详情").assertExists()
            back()
            UserPrefs.toggleFavorite("ai-copy")
            // Unfavouring while the list is open empties it at once.
            rule.shows("还没有收藏的产品")
            back()
            rule.onNodeWithText("我的收藏").assertExists()
            rule.onNodeWithText("还没有收藏的产品").assertDoesNotExist()
        } finally {
            if (UserPrefs.isFavorite("ai-copy")) UserPrefs.toggleFavorite("ai-copy")
        }
    }

    @Test
    fun ordersNeedLoginThenFilterByStatus() {
        rule.started()
        rule.tab("订单")
        rule.onNodeWithText("登录账号").performClick()
        // Signed out, the orders tab offers sign-in, which starts LoginActivity for a result.
        assertEquals(LoginActivity::class.java.name, shadowOf(rule.activity).nextStartedActivityForResult.intent.component!!.className)

        Stand.login()
        val (paid, pending) = runBlocking {
            // 9900 cents is ¥99, the cloud-host price checked on its detail page below.
            val a = Auth.post("/api/v1/orders", JSONObject().put("productId", "cloud-host").put("amountCents", 9900)).getString("orderNo")
            Auth.post("/api/v1/orders/$a/pay", JSONObject().put("channel", "balance"))
            // The second order is created but never paid, so it stays pending.
            a to Auth.post("/api/v1/orders", JSONObject().put("productId", "ai-copy").put("amountCents", 19900)).getString("orderNo")
        }
        rule.tab("首页")
        // Switching tabs away and back reloads the orders list with the two new orders.
        rule.tab("订单")
        rule.shows(paid, substring = true)
        rule.onNodeWithText(pending, substring = true).assertExists()

        // Filter chips read status, a dot, then a count, so they are matched by substring.
        rule.onNodeWithText("待支付 ·", substring = true).performClick()
        rule.onNodeWithText(paid, substring = true).assertDoesNotExist()
        rule.onNodeWithText("已支付 ·", substring = true).performClick()
        rule.onNodeWithText(pending, substring = true).assertDoesNotExist()
        // Tapping an order opens the detail page of its product.
        rule.onNodeWithText(paid, substring = true).performClick()
        rule.onNodeWithText("产品详情").assertExists()
        rule.onNodeWithText("¥99 起").assertExists()
    }

    @Test
    fun profileRowsAndLogout() {
        rule.started()
        Stand.login()
        val unread = runBlocking { PlatformRepo.unreadCount() }
        val p = Auth.profile!!
        rule.tab("我的")
        rule.shows(p.name!!)
        rule.onNodeWithText(p.member.name).assertExists()
        rule.onNodeWithText(Money.display(p.wallet.balanceCents)).assertExists()
        rule.shows("$unread 条未读")
        // each row opens the page of its own name in place of the tabs
        for (row in listOf("我的钱包", "发票管理", "工单与售后", "消息通知", "我的收藏", "实名认证", "联系客服")) {
            rule.onNodeWithText(row).performClick()
            rule.onNodeWithText("退出登录").assertDoesNotExist()
            rule.onNodeWithText(row).assertExists()
            back()
        }
        rule.onNodeWithText("我的订单").performClick()
        rule.shows("已支付", substring = true)
        // The orders page is left by switching back to the profile tab.
        rule.tab("我的")

        rule.onNodeWithText("退出登录").performClick()
        rule.onNodeWithText("点击登录").assertExists()
        rule.onNodeWithText("退出登录").assertDoesNotExist()
        // After logout, the profile falls back to 点击登录 and Auth reports no session.
        assertFalse(Auth.isLoggedIn())
    }
}
