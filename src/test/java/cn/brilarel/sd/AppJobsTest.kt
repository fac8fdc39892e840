/*
 * Drives MainActivity through a Compose test rule while Stand.server answers its calls and the
 * demo account is already signed in, then checks the results in three places: Compose nodes,
 * Robolectric's latest toast and started-activity shadows, and the profile Auth holds. Each test
 * first waits with started() for the splash to go. tap() always hits the first matching node.
 * back() goes through the activity's OnBackPressedDispatcher on the UI thread, so Compose back
 * handlers see it as a real press.
 */
package cn.brilarel.sd

import android.app.Application
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.data.Money
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The app's own routes from MainActivity, as a user takes them: launch and back, buying, links. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class AppJobsTest {
    /**
     * Runs while the test instance is built, before the rule launches MainActivity, so the
     * activity starts with the host settings already set and a session already present.
     */
    init { Stand.server; Stand.login() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The first node with the text: a product may also stand among the recently viewed. */
    private fun tap(text: String) = rule.onAllNodesWithText(text).onFirst().performClick()

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * Only the newest toast is compared. A matching toast that a later one replaced never
     * satisfies the wait, and after ten seconds waitUntil throws.
     */
    private fun toasted(text: String) = rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }

    /** The URL the in-app web screen's WebView was given, if the web screen shows. */
    private fun webUrl(): String? = Stand.webView(rule.activity.window.decorView)?.let { shadowOf(it).lastLoadedUrl }

    @Test
    fun launchShowsTheFiveTabsBackReturnsHomeAndNoUpdateIsNewer() {
        rule.started()
        for (t in listOf("首页", "探知", "创作", "订单", "我的")) rule.onNodeWithText(t).assertExists()
        tap("开发者")
        rule.shows("全部产品")
        rule.onNodeWithText("可直接开通").assertDoesNotExist()
        back()
        rule.shows("可直接开通")
        tap("订单")
        rule.onNodeWithText("可直接开通").assertDoesNotExist()
        back()
        rule.shows("可直接开通")
        // none newer than the app on the stand-in: Profile's check says so
        tap("我的")
        tap("检查更新")
        toasted("已是最新版本 v1.6.19")
        back()
        rule.shows("可直接开通")
        back()
        // Pressing back on the home screen with nothing left to go back to finishes the activity
        // instead of navigating.
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun buyWithBalanceThenWithTooLittleThenAQuote() {
        rule.started()
        // A baseline for the checks below, which compare against it, so the test holds whatever
        // balance the account starts with.
        val before = Auth.profile!!.wallet.balanceCents
        tap("智能文案")
        tap("立即购买")
        rule.shows("确认订单")
        rule.onNodeWithText(Money.display(19900)).assertExists()
        tap("确认支付并开通")
        toasted("支付成功")
        // The toast can appear before Auth's profile reflects the charge, so the balance is polled
        // rather than read once; 19900 cents is the price shown on the order screen.
        rule.waitUntil(10_000) { Auth.profile!!.wallet.balanceCents == before - 19900 }
        back()
        tap("我的")
        tap("我的钱包")
        rule.shows("购买 · 智能文案")
        rule.shows("-" + Money.yuan(19900))

        back(); tap("首页")
        tap("智能客服")
        tap("立即购买")
        rule.shows("确认订单")
        tap("确认支付并开通")
        toasted("余额不足，请先充值")
        // A refused payment leaves the balance exactly where the first purchase put it.
        assertEquals(before - 19900, Auth.profile!!.wallet.balanceCents)

        back()
        tap("全部 7 个")
        tap("企业官网建设")
        tap("咨询报价")
        // browsed() drains every started VIEW intent, so this also asserts that no other page went
        // to the browser since the last look.
        assertEquals(listOf("https://www.vendor.example/products/site-build"), Stand.browsed())
    }

    @Test
    fun linksOpenInTheWebScreenThroughAWebTicketOrInTheBrowser() {
        rule.started()
        tap("AI 创作工坊")
        tap("在线开通")
        rule.until { webUrl() == "https://ai-create.example/appload/studio/" }
        back()
        back()

        tap("我的")
        tap("服务条款")
        assertEquals(listOf("https://user.portal.example/terms"), Stand.browsed())

        // The notification's link points at the server's own base, so the app opens it in the web
        // screen through a login ticket rather than in the browser.
        Stand.server.notify("本月账单已出", "在账户中心查看账单", Stand.server.base + "/account/bills")
        tap("消息通知")
        rule.shows("本月账单已出")
        tap("本月账单已出")
        tap("查看详情 ›")
        rule.until { webUrl()?.startsWith(Stand.server.base + "/oauth/app-login?ticket=") == true }
        // The target path travels URL-encoded in the return parameter, which comes last in the
        // query after the ticket.
        assertTrue(webUrl()!!.endsWith("&return=%2Faccount%2Fbills"))
    }
}
