/*
 * Tests the pages pushed over MainActivity's tabs for a signed-in account: product detail,
 * recharge and payment, messages, the consult form and real-name verification. The helpers scroll
 * the page's scrollable container to a node before touching it, because off-screen lazy items are
 * not composed. Assertions pair on-screen text with state read from PlatformRepo, Auth.profile and
 * UserPrefs. Between steps, Stand.server is pushed forward with markPaid, notify and
 * reviewRealname. That state outlives a single test, so counts such as unread messages are read
 * first instead of assumed.
 */
package cn.brilarel.sd.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.brilarel.sd.MainActivity
import cn.brilarel.sd.Stand
import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.data.Money
import cn.brilarel.sd.data.PlatformRepo
import cn.brilarel.sd.data.UserPrefs
import cn.brilarel.sd.shows
import cn.brilarel.sd.started
import cn.brilarel.sd.tab
import cn.brilarel.sd.until
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The pages SdApp pushes (jobs 8, 10, 15, 18, 19), each reached from MainActivity's tabs, against the stand-in. */
@RunWith(AndroidJUnit4::class)
class StackScreensTest {
    init { Stand.server; Stand.login() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Lazy items below the fold are not composed: scroll the page's list to the node first. */
    private fun inList(node: SemanticsMatcher) = rule.onNode(hasScrollAction()).performScrollToNode(node)

    /** The first node with the text: a product may also stand among the recently viewed. */
    private fun tap(text: String) { inList(hasText(text)); rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick() }

    /**
     * i counts editable fields in composition order after the form has been scrolled. For example,
     * on the consult page 0 is the name and 1 is the phone.
     */
    private fun field(i: Int): SemanticsNodeInteraction {
        inList(hasSetTextAction())
        // performScrollTo brings the chosen field into view so that text input reaches it.
        return rule.onAllNodes(hasSetTextAction())[i].performScrollTo()
    }

    private fun back() = rule.onNodeWithContentDescription("返回").performClick()

    /** The profile tab's row, as a user opens it. */
    private fun open(row: String) { rule.started(); rule.tab("我的"); tap(row) }

    @Test
    fun productDetailTogglesTheFavouriteAndHandsOnOrderAndBuy() {
        // UserPrefs keeps favourites across tests, so the product is unfavoured first and the
        // button starts as 收藏.
        if (UserPrefs.isFavorite("ai-studio")) UserPrefs.toggleFavorite("ai-studio")
        rule.started()
        tap("AI 创作工坊")
        rule.onNodeWithText("¥9.9 起").assertExists()
        rule.onNodeWithText("给中小团队的 AI 内容工作台").assertExists()
        rule.onNodeWithText("收藏").performClick()
        assertTrue(UserPrefs.isFavorite("ai-studio"))
        rule.onNodeWithText("已收藏").performClick()
        assertFalse(UserPrefs.isFavorite("ai-studio"))
        rule.onNodeWithText("收藏").assertExists()

        // a standard price is bought through a recharge
        rule.onNodeWithText("立即购买").performClick()
        rule.onNodeWithText("余额充值").assertExists()
    }

    @Test
    fun rechargeConfirmsOnlyAPaidOneAndPayOpensThePaymentPage() {
        // a pending recharge heads the list; the stand-in's provider answers unpaid
        val no = runBlocking { PlatformRepo.createRecharge(20000) }.rechargeNo
        val before = Auth.profile!!.wallet.balanceCents
        open("我的钱包")
        rule.onNodeWithText("充值").performClick()
        // Matched by substring because the row holds the recharge number among other text.
        rule.waitUntil(10_000) { runCatching { inList(hasText(no, substring = true)) }.isSuccess }
        rule.onAllNodesWithText("确认到账")[0].performScrollTo().performClick()
        rule.shows("尚未支付，请完成支付后再确认")
        // Confirming an unpaid recharge must leave the balance untouched.
        assertEquals(before, Auth.profile!!.wallet.balanceCents)

        // Once the server records the payment, the same confirm succeeds.
        Stand.server.markPaid(no)
        rule.onAllNodesWithText("确认到账")[0].performScrollTo().performClick()
        rule.shows("充值 ¥ 200.00 已到账")
        // The profile's balance updates asynchronously, so the test polls it.
        rule.waitUntil(10_000) { Auth.profile!!.wallet.balanceCents == before + 20000 }

        // back in the wallet, the ledger goes with the balance: the recharge's row, with its amount
        back()
        // The wallet's balance line uses the same Money.yuan formatting as the expected text.
        rule.until { runCatching { inList(hasText("余额 " + Money.yuan(before + 20000))) }.isSuccess }
        rule.onAllNodesWithText("+" + Money.yuan(20000)).onFirst().assertExists()
        tap("充值")

        // paying creates a new recharge and its payment page takes the recharge page's place
        tap("¥200")
        tap("去支付 ¥ 200.00")
        // The payment page replaces the recharge page, so the recharge title disappearing marks
        // the switch.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("余额充值").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("支付").assertExists()
        // single() requires exactly one record back. It must be the new one: a different number
        // from the earlier recharge, an RC prefix, and 20000 cents.
        val made = runBlocking { PlatformRepo.recharges(1) }.single()
        assertTrue(made.rechargeNo != no && made.rechargeNo.startsWith("RC") && made.amountCents == 20000L)
    }

    @Test
    fun messagesReadOneThenAllAndTheUnreadCountFalls() {
        // The first message carries an outside link and the second has none.
        Stand.server.notify("演示：链接消息", "点开看活动详情", "https://www.vendor.example/promo")
        Stand.server.notify("演示：普通消息", "一条系统通知")
        // Read from the server rather than fixed, since earlier tests may leave unread messages
        // behind.
        val unread = runBlocking { PlatformRepo.unreadCount() }
        rule.started()
        rule.onNodeWithContentDescription("消息").performClick()

        rule.shows("$unread 条未读")
        rule.onNodeWithText("演示：链接消息").performClick()
        rule.shows("${unread - 1} 条未读")
        assertEquals(unread - 1, runBlocking { PlatformRepo.unreadCount() })
        // a link outside the app goes to the browser
        rule.onNodeWithText("查看详情 ›").performClick()
        // The outside link is opened as ACTION_VIEW, and the application shadow records it as the
        // next started activity.
        val browser = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://www.vendor.example/promo"), browser.action to browser.data)

        rule.onNodeWithContentDescription("消息").performClick()
        rule.shows("全部已读")
        rule.onNodeWithText("全部已读").performClick()
        // The button vanishing shows the read-all finished. The server count is then checked to be
        // zero.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("全部已读").fetchSemanticsNodes().isEmpty() }
        assertEquals(0, runBlocking { PlatformRepo.unreadCount() })
    }

    @Test
    fun consultSendsALeadAndRefusesABadPhoneNumber() {
        rule.started()
        tap("快速办理")
        rule.shows("400-820-6616")
        rule.shows("服务时间：工作日 9:00–18:00")

        field(0).performTextInput("王先生")
        // An eleven-digit number the form still rejects.
        field(1).performTextInput("12345678901")
        tap("提交")
        rule.shows("请填写正确的手机号")
        field(1).performTextClearance()
        // Cleared first; otherwise the input would be appended to the rejected number.
        field(1).performTextInput("13912345678")
        tap("提交")
        rule.shows("王先生，已收到你需求", substring = true)
    }

    @Test
    fun realnameForAPersonThenAfterRejectionForACompany() {
        open("实名认证")
        rule.onNodeWithText("未实名").assertExists()

        // A person: a 17-digit ID number reaches the stand-in and is refused with its message.
        field(0).performTextInput("林小满")
        // 17 digits. The server refuses it and the status stays none.
        field(1).performTextInput("11010519491231002")
        tap("提交认证")
        rule.shows("身份证号应为 18 位")
        assertEquals("none", Auth.profile!!.realname.status)
        // Appends to the existing text, making the 18-character number. The masked form keeps the
        // first 3 and last 4 characters with 11 stars between, as 110***********002X shows.
        field(1).performTextInput("X")
        tap("提交认证")
        rule.waitUntil(10_000) { Auth.profile?.realname?.status == "pending" }
        assertEquals("person" to "110***********002X", Auth.profile!!.realname.let { it.kind to it.idNoMasked })
        rule.shows("审核中")

        // Rejected by review: opened again, the page shows the reason and the form; a company is sent.
        Stand.server.reviewRealname(approve = false, reason = "证件照片不清晰")
        // The rejection happens on the server only. The profile is refreshed by hand so the
        // reopened page sees it.
        runBlocking { Auth.refreshProfile() }
        back()
        tap("实名认证")
        rule.shows("证件照片不清晰", substring = true)
        tap("企业认证")
        // Cleared first in case the name field still holds the person's name.
        field(0).performTextClearance()
        field(0).performTextInput("星桥示范科技有限公司")
        field(1).performTextInput("91310115MA1K3YJ75X")
        field(2).performTextInput("林小满")
        tap("提交认证")
        rule.waitUntil(10_000) { Auth.profile?.realname?.status == "pending" }
        val rn = Auth.profile!!.realname
        // The credit code is stored in full, unlike the masked ID number.
        assertEquals("company" to "91310115MA1K3YJ75X", rn.kind to rn.creditCode)
        rule.shows("审核中")
    }
}
