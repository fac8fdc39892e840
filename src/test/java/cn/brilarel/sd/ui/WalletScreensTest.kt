/*
 * Compose tests of the wallet and invoice screens, opened from the "我的" tab with the account
 * signed in before MainActivity starts. Expected values are read from the server through Auth and
 * the data-layer parsers rather than hard-coded, and the 400×2000 dp screen gives the lists room.
 */
package cn.brilarel.sd.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.brilarel.sd.MainActivity
import cn.brilarel.sd.Stand
import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.data.LedgerItem
import cn.brilarel.sd.data.Money
import cn.brilarel.sd.data.Parse
import cn.brilarel.sd.shows
import cn.brilarel.sd.started
import cn.brilarel.sd.tab
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Wallet and invoices, opened from the profile tab of MainActivity, against the stand-in server. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class WalletScreensTest {
    /**
     * Runs before the rule launches the activity, so the app starts signed in.
     */
    init { Stand.server; Stand.login() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun open(row: String) { rule.started(); rule.tab("我的"); rule.onNodeWithText(row).performClick() }

    @Test
    fun walletShowsBalanceAndLedger() {
        // The expected rows: the first page of at most 20 items, each parsed the way the app
        // parses it.
        val ledger = runBlocking {
            val items = Auth.get("/api/v1/wallet/ledger?limit=20").getJSONArray("items")
            (0 until items.length()).map { Parse.ledgerItem(items.getJSONObject(it)) }
        }
        open("我的钱包")
        // The screen's count must equal the number of items fetched above.
        rule.shows("${ledger.size} 条")
        rule.onNodeWithText(Money.yuan(Auth.profile!!.wallet.balanceCents)).assertExists()
        // first throws if the server has no top-up row with this title.
        val first: LedgerItem = ledger.first { it.title == "充值到账（支付宝）" }
        rule.shows("+" + Money.yuan(first.amountCents))
        rule.onNodeWithText("充值").performClick()
        rule.onNodeWithText("余额充值").assertExists()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("开发票").performClick()
        rule.onNodeWithText("发票管理").assertExists()
    }

    @Test
    fun invoicesListAndRequests() {
        open("发票管理")
        rule.onNodeWithText("开票记录").assertExists()
        rule.onNodeWithText("申请开票").performClick()

        // an empty title is refused before anything is sent
        rule.onNodeWithText("提交申请").performClick()
        rule.onNodeWithText("请填写发票抬头").assertExists()

        // fields() lists editable fields in screen order; the personal form's title is at 0 and
        // its amount at 2, and 12.5 must show as "¥ 12.50".
        fields()[0].performTextInput("林小满")
        fields()[2].performTextInput("12.5")
        rule.onNodeWithText("提交申请").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("¥ 12.50").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("林小满").assertExists()

        rule.onNodeWithText("申请开票").performClick()
        rule.onNodeWithText("企业").performClick()
        fields()[0].performTextInput("示例科技有限公司")
        fields()[1].performTextInput("91310000MA1FL8XQ3K")
        // The company form's extra field moves the amount from index 2 to 3.
        fields()[3].performTextInput("30")
        rule.onNodeWithText("提交申请").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("¥ 30.00").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("示例科技有限公司").assertExists()
        // The expected order puts the company request first, so the list comes back newest first;
        // a personal request has no tax number.
        val kinds = runBlocking { cn.brilarel.sd.data.PlatformRepo.invoices(2) }.map { it.kind to it.taxNo }
        assertEquals(listOf("company" to "91310000MA1FL8XQ3K", "personal" to null), kinds)
    }

    /**
     * Queried again on each call, so it matches whichever form is showing.
     */
    private fun fields() = rule.onAllNodes(hasSetTextAction())
}
