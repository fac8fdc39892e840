/*
 * The balance recharge page: the current balance, preset and custom amounts, the pay channel, and
 * a pay button that creates a recharge order, asks the platform for its payment page and hands
 * that URL to onOpenPayPage. Below, the recent recharges; a pending one can be confirmed after paying,
 * which asks the payment status first and confirms the recharge only once it reads paid. A 401
 * from any call goes to onLogin. All state is local; a counter reloads the list.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.data.ApiException
import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.data.Money
import cn.brilarel.sd.data.PlatformRepo
import cn.brilarel.sd.data.Recharge
import cn.brilarel.sd.ui.components.Hairline
import cn.brilarel.sd.ui.components.SdChip
import cn.brilarel.sd.ui.components.SdPrimaryButton
import cn.brilarel.sd.ui.components.SdTag
import cn.brilarel.sd.ui.components.SdTopBar
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText
import cn.brilarel.sd.ui.theme.SdType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** 预设充值金额（元）。 */
private val AMOUNTS = listOf(50L, 100L, 200L, 500L, 1000L, 2000L)

/** 余额充值：选金额 → 创建充值单 → 拉起支付页；支付后在记录里确认到账。 */
@Composable
fun RechargeScreen(balance: Long, onBack: () -> Unit, onLogin: () -> Unit, onOpenPayPage: (String) -> Unit) {
    // Starts on the 100 tile. Tiles are the only place that set it, so in practice it always holds
    // one of AMOUNTS.
    var preset by remember { mutableStateOf<Long?>(100L) }
    // The raw typed text. It is parsed only when cents is computed, never stored as a number.
    var custom by remember { mutableStateOf("") }
    // Either "alipay" or "wechat", and passed as it stands to both createRecharge and launchPay.
    var channel by remember { mutableStateOf("alipay") }
    var busy by remember { mutableStateOf(false) }
    // One slot is shared by pay errors, confirm results and failures, so each new message replaces
    // the last.
    var hint by remember { mutableStateOf<String?>(null) }
    var recharges by remember { mutableStateOf<List<Recharge>>(emptyList()) }
    // Bumping this counter reruns the LaunchedEffect below. It is the only way the list reloads.
    var reload by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // A custom amount, when typed, wins over the preset; "19.9" becomes 1990 cents.
    val cents = if (custom.isNotBlank()) Math.round((custom.trim().toDoubleOrNull() ?: 0.0) * 100) else (preset ?: 0L) * 100
    // A 401 goes to onLogin and leaves the hint as it was. Any other failure shows its message cut
    // to 60 characters, so a 100-character message shows its first 60. A null message shows the
    // fallback text instead.
    val onFail: (Throwable) -> Unit = {
        if (it is ApiException && it.status == 401) onLogin() else hint = (it.message ?: "操作失败，请重试").take(60)
    }

    // Runs on first composition and again whenever reload changes. A failure other than 401 sets
    // no hint and keeps the previous list.
    LaunchedEffect(reload) {
        runCatching { PlatformRepo.recharges(10) }
            .onSuccess { recharges = it }
            .onFailure { if (it is ApiException && it.status == 401) onLogin() }
    }

    Column(Modifier.fillMaxSize().background(SdColor.bg).statusBarsPadding()) {
        SdTopBar("余额充值", onBack)
        // Only bottom padding is set here; each item supplies its own side padding.
        LazyColumn(contentPadding = PaddingValues(bottom = SdSpace.xxl)) {
            item {
                Column(Modifier.fillMaxWidth().background(SdColor.surface).padding(SdSpace.page)) {
                    Text("当前余额（元）", color = SdColor.inkTertiary, fontSize = SdType.caption)
                    Spacer(Modifier.height(6.dp))
                    Text(Money.yuan(balance), color = SdColor.ink, style = SdText.balance)
                    Spacer(Modifier.height(SdSpace.lg))
                    Text("充值金额", color = SdColor.ink, style = SdText.sectionTitle)
                    Spacer(Modifier.height(SdSpace.sm))
                    // Two rows of three tiles; picking one clears the custom amount.
                    AMOUNTS.chunked(3).forEach { row ->
                        Row(Modifier.padding(bottom = SdSpace.sm), horizontalArrangement = Arrangement.spacedBy(SdSpace.sm)) {
                            // A tile reads as selected only while the custom field is blank. With
                            // preset 100 and "30" typed, no tile is lit and cents is 3000; erasing
                            // the text relights the 100 tile and cents returns to 10000.
                            row.forEach { yuan ->
                                AmountTile("¥$yuan", custom.isBlank() && preset == yuan, Modifier.weight(1f)) { preset = yuan; custom = "" }
                            }
                        }
                    }
                    // The placeholder and the field are stacked in one box, with the placeholder
                    // drawn underneath.
                    Box(
                        Modifier.fillMaxWidth().height(40.dp).clip(RoundedCornerShape(SdRadius.sm))
                            .background(SdColor.fill).padding(horizontal = SdSpace.md),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The placeholder uses isEmpty, while cents uses isNotBlank. Typing only
                        // spaces therefore hides the placeholder, yet the preset amount still
                        // applies and its tile stays lit.
                        if (custom.isEmpty()) Text("其他金额（元）", color = SdColor.inkDisabled, fontSize = SdType.rowSub)
                        // The decimal keyboard does not filter input. Text that does not parse
                        // becomes 0 cents, and "-5" becomes -500; both leave the pay button
                        // disabled.
                        BasicTextField(
                            value = custom, onValueChange = { custom = it }, singleLine = true,
                            textStyle = TextStyle(color = SdColor.ink, fontSize = SdType.rowSub),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Spacer(Modifier.height(SdSpace.md))
                    Row(horizontalArrangement = Arrangement.spacedBy(SdSpace.sm)) {
                        SdChip("支付宝", channel == "alipay") { channel = "alipay" }
                        SdChip("微信支付", channel == "wechat") { channel = "wechat" }
                    }
                    hint?.let {
                        Spacer(Modifier.height(SdSpace.sm))
                        Text(it, color = SdColor.warning, fontSize = SdType.caption)
                    }
                    Spacer(Modifier.height(SdSpace.lg))
                    // Enabled only while idle and when cents is above zero. The label shows the
                    // same cents that will be sent.
                    SdPrimaryButton(
                        if (busy) "处理中…" else "去支付 " + Money.display(cents),
                        Modifier.fillMaxWidth(), enabled = !busy && cents > 0,
                    ) {
                        // Setting busy before launching disables the button, so one tap creates at
                        // most one order.
                        busy = true; hint = null
                        scope.launch {
                            // The recharge order comes first; its number is what the payment page pays.
                            runCatching {
                                // reload is bumped as soon as the order exists. The new pending
                                // record therefore appears in the list even if launchPay then
                                // fails.
                                val r = PlatformRepo.createRecharge(cents, channel)
                                reload++
                                PlatformRepo.launchPay("recharge", r.rechargeNo, channel)
                            }.onSuccess { url ->
                                if (url.isBlank()) hint = "未能拉起支付，请稍后重试" else onOpenPayPage(url)
                            }.onFailure(onFail)
                            // runCatching catches the failure, so this line runs after both
                            // outcomes and the button always comes back.
                            busy = false
                        }
                    }
                }
            }

            // ── 充值记录 ──
            item {
                Text(
                    "充值记录", Modifier.padding(start = SdSpace.page, top = SdSpace.xl, end = SdSpace.page, bottom = SdSpace.sm),
                    color = SdColor.ink, fontSize = SdType.sectionTitle, fontWeight = FontWeight.Medium,
                )
            }
            // Also shown before the first load finishes and after a failed load, since both leave
            // the list empty.
            if (recharges.isEmpty()) item {
                Text("暂无充值记录", Modifier.padding(horizontal = SdSpace.page), color = SdColor.inkTertiary, fontSize = SdType.caption)
            }
            // Keys must be unique within a LazyColumn, so each rechargeNo may appear only once in
            // the list.
            items(recharges, key = { it.rechargeNo }) { r ->
                RechargeRow(r) {
                    // There is no busy guard here; each tap on a row launches its own status
                    // check.
                    scope.launch {
                        // The provider's word decides: only a paid status confirms the recharge.
                        runCatching {
                            // When payStatus is anything but "paid", the block yields null, which
                            // falls to the "not yet paid" hint. A confirm result whose status is
                            // not "paid" gets the same hint.
                            if (PlatformRepo.payStatus(r.rechargeNo) == "paid") PlatformRepo.confirmRecharge(r.rechargeNo) else null
                        }.onSuccess { done ->
                            if (done?.status == "paid") {
                                // Bumping reload refreshes the list, and refreshProfile is then
                                // awaited in the same coroutine. The balance shown here comes from
                                // the caller's balance parameter.
                                hint = "充值 ${Money.display(done.amountCents)} 已到账"
                                reload++
                                Auth.refreshProfile()
                            } else hint = "尚未支付，请完成支付后再确认"
                        }.onFailure(onFail)
                    }
                }
            }
        }
    }
}

/**
 * When unselected, the 1dp border takes the fill colour, so it stays invisible while keeping the
 * tile the same size in both states.
 */
@Composable
private fun AmountTile(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(SdRadius.sm)
    Box(
        modifier.height(48.dp).clip(shape).background(if (selected) SdColor.brandSoft else SdColor.fill)
            .border(1.dp, if (selected) SdColor.brand else SdColor.fill, shape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (selected) SdColor.brand else SdColor.ink, fontSize = SdType.rowTitle, fontWeight = FontWeight.Medium)
    }
}

/** 一条充值记录；待支付的带「确认到账」。 */
@Composable
private fun RechargeRow(r: Recharge, onConfirm: () -> Unit) {
    // Only the exact status "paid" counts as paid. Any other value gets the pending tag and the
    // confirm link.
    val paid = r.status == "paid"
    // The padding comes before the background, so the surface colour is inset from the page edges
    // by SdSpace.page.
    Column(Modifier.padding(horizontal = SdSpace.page).fillMaxWidth().background(SdColor.surface)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = SdSpace.lg, vertical = SdSpace.md), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(Money.display(r.amountCents), color = SdColor.ink, fontSize = SdType.rowSub, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(3.dp))
                // Any channel other than "wechat" is labelled 支付宝. The time part is added only
                // when createdAt is positive. Date takes milliseconds, and SimpleDateFormat uses
                // the device's default time zone.
                Text(
                    "${r.rechargeNo} · ${if (r.channel == "wechat") "微信支付" else "支付宝"}" +
                        if (r.createdAt > 0) " · " + SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(r.createdAt)) else "",
                    color = SdColor.inkTertiary, fontSize = SdType.micro,
                )
            }
            if (paid) SdTag("已到账", SdColor.successSoft, SdColor.success)
            else {
                SdTag("待支付", SdColor.warningSoft, SdColor.warning)
                Spacer(Modifier.width(SdSpace.sm))
                // clickable is applied before padding, so the xs padding counts toward the tap
                // area.
                Text("确认到账", Modifier.clickable(onClick = onConfirm).padding(SdSpace.xs), color = SdColor.brand, fontSize = SdType.caption)
            }
        }
        Hairline(start = 16)
    }
}
