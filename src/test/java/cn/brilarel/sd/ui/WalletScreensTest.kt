package cn.brilarel.sd.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.brilarel.sd.Stand
import cn.brilarel.sd.hostingActivity
import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.data.LedgerItem
import cn.brilarel.sd.data.Money
import cn.brilarel.sd.data.Parse
import cn.brilarel.sd.ui.screens.InvoicesScreen
import cn.brilarel.sd.ui.screens.WalletScreen
import cn.brilarel.sd.ui.theme.SdTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Wallet and invoices composed as SdApp composes them, against the stand-in server. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class WalletScreensTest {
    private val rule = createComposeRule()
    @get:Rule
    val chain = hostingActivity(rule)

    init { Stand.server; Stand.logout() }

    @Test
    fun walletShowsBalanceAndLedger() {
        Stand.login()
        // the ledger as SdApp loads it after login
        val ledger = runBlocking {
            val items = Auth.get("/api/v1/wallet/ledger?limit=20").getJSONArray("items")
            (0 until items.length()).map { Parse.ledgerItem(items.getJSONObject(it)) }
        }
        val opened = mutableListOf<String>()
        rule.setContent {
            SdTheme {
                WalletScreen(
                    profile = Auth.profile, ledger = ledger, loading = false, onBack = { opened += "back" },
                    onRecharge = { opened += "recharge" }, onInvoices = { opened += "invoices" }, onLogin = { opened += "login" },
                )
            }
        }
        rule.onNodeWithText(Money.yuan(Auth.profile!!.wallet.balanceCents)).assertExists()
        rule.onNodeWithText("${ledger.size} 条").assertExists()
        val first: LedgerItem = ledger.first { it.title == "充值到账（支付宝）" }
        rule.onAllNodesWithText("+" + Money.yuan(first.amountCents))[0].assertExists()
        rule.onNodeWithText("充值").performClick()
        rule.onNodeWithText("开发票").performClick()
        assertEquals(listOf("recharge", "invoices"), opened)
    }

    @Test
    fun invoicesListAndRequests() {
        Stand.login()
        var logins = 0
        rule.setContent { SdTheme { InvoicesScreen({}, { logins++ }) } }
        rule.onNodeWithText("开票记录").assertExists()
        rule.onNodeWithText("申请开票").performClick()

        // an empty title is refused before anything is sent
        rule.onNodeWithText("提交申请").performClick()
        rule.onNodeWithText("请填写发票抬头").assertExists()

        fields()[0].performTextInput("林小满")
        fields()[2].performTextInput("12.5")
        rule.onNodeWithText("提交申请").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("¥ 12.50").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("林小满").assertExists()

        rule.onNodeWithText("申请开票").performClick()
        rule.onNodeWithText("企业").performClick()
        fields()[0].performTextInput("示例科技有限公司")
        fields()[1].performTextInput("91310000MA1FL8XQ3K")
        fields()[3].performTextInput("30")
        rule.onNodeWithText("提交申请").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("¥ 30.00").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("示例科技有限公司").assertExists()
        assertEquals(0, logins)
        val kinds = runBlocking { cn.brilarel.sd.data.PlatformRepo.invoices(2) }.map { it.kind to it.taxNo }
        assertEquals(listOf("company" to "91310000MA1FL8XQ3K", "personal" to null), kinds)
    }

    private fun fields() = rule.onAllNodes(hasSetTextAction())
}
