package cn.brilarel.sd.ui

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.brilarel.sd.Stand
import cn.brilarel.sd.hostingActivity
import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.data.CatalogProduct
import cn.brilarel.sd.data.CatalogRepo
import cn.brilarel.sd.data.ConsultRepo
import cn.brilarel.sd.data.PlatformRepo
import cn.brilarel.sd.data.UserPrefs
import cn.brilarel.sd.ui.screens.ConsultScreen
import cn.brilarel.sd.ui.screens.MessagesScreen
import cn.brilarel.sd.ui.screens.ProductDetailScreen
import cn.brilarel.sd.ui.screens.RealnameScreen
import cn.brilarel.sd.ui.screens.RechargeScreen
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The five pages SdApp pushes (jobs 8, 10, 15, 18, 19), each composed as SdApp composes it, against the stand-in. */
@RunWith(AndroidJUnit4::class)
class StackScreensTest {
    private val rule = createComposeRule()

    @get:Rule
    val chain = hostingActivity(rule)

    init { Stand.server; Stand.login() }

    /**
     * Waits for a text. Under Robolectric a state write made off the main thread (ConsultRepo.load) is
     * not always announced in a later test of the same run, so the wait announces it.
     */
    private fun shows(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        Snapshot.sendApplyNotifications()
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Lazy items below the fold are not composed: scroll the page's list to the node first. */
    private fun inList(node: SemanticsMatcher) = rule.onNode(hasScrollAction()).performScrollToNode(node)

    private fun tap(text: String) { inList(hasText(text)); rule.onNodeWithText(text).performScrollTo().performClick() }

    private fun field(i: Int): SemanticsNodeInteraction {
        inList(hasSetTextAction())
        return rule.onAllNodes(hasSetTextAction())[i].performScrollTo()
    }

    @Test
    fun productDetailTogglesTheFavouriteAndHandsOnOrderAndBuy() {
        runBlocking { CatalogRepo.load() }
        val catalog = CatalogRepo.catalog!!
        val p = catalog.find("ai-studio")!!
        if (UserPrefs.isFavorite(p.id)) UserPrefs.toggleFavorite(p.id)
        var ordered: CatalogProduct? = null
        var bought: CatalogProduct? = null
        rule.setContent { ProductDetailScreen(p = p, catalog = catalog, onBack = {}, onOrder = { ordered = it }, onBuy = { bought = it }) }

        rule.onNodeWithText("¥9.9 起").assertExists()
        rule.onNodeWithText("给中小团队的 AI 内容工作台").assertExists()
        rule.onNodeWithText("收藏").performClick()
        assertTrue(UserPrefs.isFavorite(p.id))
        rule.onNodeWithText("已收藏").performClick()
        assertFalse(UserPrefs.isFavorite(p.id))
        rule.onNodeWithText("收藏").assertExists()

        rule.onNodeWithText("在线开通").performClick()
        rule.onNodeWithText("立即购买").performClick()
        assertEquals(p, ordered)
        assertEquals(p, bought)
    }

    @Test
    fun rechargeOpensThePaymentPageAndAnUnpaidOneIsNotConfirmed() {
        var asked: String? = null
        val before = Auth.profile!!.wallet.balanceCents
        rule.setContent {
            RechargeScreen(balance = Auth.profile?.wallet?.balanceCents ?: 0L, onBack = {}, onLogin = {}, onAsk = { asked = it })
        }
        tap("¥200")
        tap("去支付 ¥ 200.00")
        rule.waitUntil(10_000) { asked != null }
        val no = Uri.parse(asked).getQueryParameter("no")!!
        assertTrue(asked!!.startsWith(Stand.server.base + "/pay/checkout") && no.startsWith("RC"))

        // The new recharge heads the list, pending; the stand-in's provider answers unpaid.
        rule.waitUntil(10_000) { runCatching { inList(hasText(no, substring = true)) }.isSuccess }
        rule.onAllNodesWithText("确认到账")[0].performScrollTo().performClick()
        shows("尚未支付，请完成支付后再确认")
        assertEquals(before, Auth.profile!!.wallet.balanceCents)

        Stand.server.markPaid(no)
        rule.onAllNodesWithText("确认到账")[0].performScrollTo().performClick()
        shows("充值 ¥ 200.00 已到账")
        rule.waitUntil(10_000) { Auth.profile!!.wallet.balanceCents == before + 20000 }
    }

    @Test
    fun messagesReadOneThenAllAndTheUnreadCountFalls() {
        Stand.server.notify("演示：链接消息", "点开看活动详情", "https://www.vendor.example/promo")
        Stand.server.notify("演示：普通消息", "一条系统通知")
        val unread = runBlocking { PlatformRepo.unreadCount() }
        var opened: Pair<String, String>? = null
        rule.setContent { MessagesScreen(onBack = {}, onOpenLink = { url, title -> opened = url to title }) }

        shows("$unread 条未读")
        rule.onNodeWithText("演示：链接消息").performClick()
        shows("${unread - 1} 条未读")
        assertEquals(unread - 1, runBlocking { PlatformRepo.unreadCount() })
        rule.onNodeWithText("查看详情 ›").performClick()
        assertEquals("https://www.vendor.example/promo" to "演示：链接消息", opened)

        rule.onNodeWithText("全部已读").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("全部已读").fetchSemanticsNodes().isEmpty() }
        assertEquals(0, runBlocking { PlatformRepo.unreadCount() })
    }

    @Test
    fun consultSendsALeadAndRefusesABadPhoneNumber() {
        rule.setContent { ConsultScreen(source = ConsultRepo.SOURCE_CONSULT, productId = "ai-studio", onBack = {}, onLogin = {}, onOpenTickets = {}) }
        shows("400-820-6616")
        shows("服务时间：工作日 9:00–18:00")

        field(0).performTextInput("王先生")
        field(1).performTextInput("12345678901")
        tap("提交")
        shows("请填写正确的手机号")
        field(1).performTextClearance()
        field(1).performTextInput("13912345678")
        tap("提交")
        shows("王先生，已收到你「AI 创作工坊」的需求", substring = true)
    }

    @Test
    fun realnameForAPersonThenAfterRejectionForACompany() {
        var opened by mutableStateOf(1)
        rule.setContent {
            val scope = rememberCoroutineScope()
            key(opened) { RealnameScreen(Auth.profile?.realname, onBack = {}) { scope.launch { Auth.refreshProfile() } } }
        }
        rule.onNodeWithText("未实名").assertExists()

        // A person: a 17-digit ID number reaches the stand-in and is refused with its message.
        field(0).performTextInput("林小满")
        field(1).performTextInput("11010519491231002")
        tap("提交认证")
        shows("身份证号应为 18 位")
        assertEquals("none", Auth.profile!!.realname.status)
        field(1).performTextInput("X")
        tap("提交认证")
        rule.waitUntil(10_000) { Auth.profile?.realname?.status == "pending" }
        assertEquals("person" to "110***********002X", Auth.profile!!.realname.let { it.kind to it.idNoMasked })
        shows("审核中")

        // Rejected by review: opened again, the page shows the reason and the form; a company is sent.
        Stand.server.reviewRealname(approve = false, reason = "证件照片不清晰")
        runBlocking { Auth.refreshProfile() }
        opened++
        shows("证件照片不清晰", substring = true)
        tap("企业认证")
        field(0).performTextClearance()
        field(0).performTextInput("星桥示范科技有限公司")
        field(1).performTextInput("91310115MA1K3YJ75X")
        field(2).performTextInput("林小满")
        tap("提交认证")
        rule.waitUntil(10_000) { Auth.profile?.realname?.status == "pending" }
        val rn = Auth.profile!!.realname
        assertEquals("company" to "91310115MA1K3YJ75X", rn.kind to rn.creditCode)
        shows("审核中")
    }
}
