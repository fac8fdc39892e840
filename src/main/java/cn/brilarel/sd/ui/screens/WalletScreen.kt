/*
 * Renders the wallet page as a stateless composable. The caller supplies the profile, ledger list,
 * loading flag and navigation callbacks, and nothing here is fetched or remembered. A null profile
 * shows only a login prompt. Otherwise a lazy list shows the balance card, three shortcut tiles, a
 * ledger header, and then exactly one of a spinner, an empty state or the ledger rows. LedgerRow
 * draws one entry and uses formatTime for its timestamp, while QuickEntry draws one tappable tile.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.brilarel.sd.data.LedgerItem
import cn.brilarel.sd.data.Money
import cn.brilarel.sd.data.Profile
import cn.brilarel.sd.ui.components.EmptyState
import cn.brilarel.sd.ui.components.Hairline
import cn.brilarel.sd.ui.components.SdGoldButton
import cn.brilarel.sd.ui.components.SdPrimaryButton
import cn.brilarel.sd.ui.components.SdTopBar
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every visible change comes from the caller recomposing this with new arguments. The callbacks
 * are only invoked and never stored.
 */
@Composable
fun WalletScreen(
    profile: Profile?,
    ledger: List<LedgerItem>,
    loading: Boolean,
    onBack: () -> Unit,
    onRecharge: () -> Unit,
    onInvoices: () -> Unit,
    onLogin: () -> Unit,
) {
    Column(Modifier.fillMaxSize().background(SdColor.bg).statusBarsPadding()) {
        SdTopBar("我的钱包", onBack = onBack)
        // A null profile is the logged-out case. In that state ledger and loading are never read.
        if (profile == null) {
            // 未登录：引导登录
            Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                EmptyState("登录后查看钱包", "一个钱包，全平台通用", SdGlyph.wallet)
                SdPrimaryButton(
                    "登录账号", onClick = onLogin, modifier = Modifier.width(160.dp)
                )
            }
            // This returns only from the Column lambda, so the top bar already emitted above stays
            // visible above the prompt.
            return@Column
        }
        // Each item block is a separate lazy item. The whole ledger lives in a single item further
        // down, so all its rows compose together rather than one by one as they scroll in.
        LazyColumn(contentPadding = PaddingValues(bottom = SdSpace.xxl)) {
            // 余额区：充值为主按钮、开发票为次按钮
            item {
                Column(Modifier.fillMaxWidth().background(SdColor.surface).padding(horizontal = SdSpace.page, vertical = SdSpace.xl)) {
                    Text("可用余额（元）", color = SdColor.inkTertiary, fontSize = SdType.caption)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        Money.yuan(profile.wallet.balanceCents),
                        color = SdColor.ink, fontSize = 32.sp, fontWeight = FontWeight.Medium,
                    )
                    // 冻结金额与通用说明
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "冻结 ${Money.display(profile.wallet.frozenCents)} · 全平台通用",
                        color = SdColor.inkTertiary, fontSize = SdType.micro,
                    )
                    Spacer(Modifier.height(SdSpace.lg))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(SdSpace.sm),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Both buttons take weight 1f and split the row width equally. Only the
                        // gold button gets an explicit height, and the Top alignment lines up
                        // their top edges if the two heights differ.
                        SdPrimaryButton("充值", onClick = onRecharge, modifier = Modifier.weight(1f))
                        SdGoldButton("开发票", onClick = onInvoices, modifier = Modifier.weight(1f), height = 44.dp)
                    }
                }
            }

            // 快捷入口：充值记录 / 发票管理 / 月度账单
            item { Spacer(Modifier.height(SdSpace.md)) }
            item {
                Row(
                    Modifier.padding(horizontal = SdSpace.page).fillMaxWidth()
                        .clip(RoundedCornerShape(SdRadius.sm)).background(SdColor.surface)
                        .padding(vertical = SdSpace.lg)
                ) {
                    // The recharge-records tile calls the same onRecharge as the recharge button
                    // above. Both following tiles call onInvoices, so three tiles lead to two
                    // callbacks.
                    QuickEntry(SdGlyph.creditCard, "充值记录", Modifier.weight(1f), onClick = onRecharge)
                    QuickEntry(SdGlyph.receipt, "发票管理", Modifier.weight(1f), onClick = onInvoices)
                    QuickEntry(SdGlyph.fileText, "月度账单", Modifier.weight(1f), onClick = onInvoices)
                }
            }

            // 最近流水
            item {
                Row(Modifier.fillMaxWidth().padding(start = SdSpace.page, top = SdSpace.xl, end = SdSpace.page, bottom = SdSpace.sm), verticalAlignment = Alignment.CenterVertically) {
                    Text("最近流水", color = SdColor.ink, fontSize = SdType.sectionTitle, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                    // The count reads only ledger.size, so it still shows during a reload whenever
                    // the list already has entries.
                    if (ledger.isNotEmpty()) {
                        Text("${ledger.size} 条", color = SdColor.inkTertiary, fontSize = SdType.micro)
                    }
                }
            }
            when {
                // Branch order matters. Loading is tested first, so an existing non-empty ledger
                // is hidden behind the spinner while loading is true. The empty state appears only
                // when not loading.
                loading -> item {
                    Box(Modifier.fillMaxWidth().padding(SdSpace.xl), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = SdColor.ink)
                    }
                }
                ledger.isEmpty() -> item {
                    EmptyState("暂无流水", "钱包开通后，每笔收支将在此如实展示", SdGlyph.wallet)
                }
                else -> item {
                    Column(Modifier.padding(horizontal = SdSpace.page).clip(RoundedCornerShape(SdRadius.sm)).background(SdColor.surface)) {
                        // Only the last row skips its divider. For three entries lastIndex is 2,
                        // so rows 0 and 1 get a divider and row 2 does not.
                        ledger.forEachIndexed { i, l -> LedgerRow(l, showDivider = i < ledger.lastIndex) }
                    }
                }
            }
        }
    }
}

/**
 * The whole column is the click target, not just the icon. The icon has a null contentDescription,
 * so the text label is the only readable description of the tile.
 */
@Composable
private fun QuickEntry(icon: ImageVector, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, contentDescription = null, tint = SdColor.inkSecondary, modifier = Modifier.size(22.dp))
        Spacer(Modifier.height(6.dp))
        Text(label, color = SdColor.inkSecondary, fontSize = SdType.micro)
    }
}

@Composable
private fun LedgerRow(l: LedgerItem, showDivider: Boolean) {
    // Only the exact string "in" counts as income. Any other direction value gets a minus sign and
    // the ink colour.
    val isIn = l.direction == "in"
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = SdSpace.lg, vertical = SdSpace.md), verticalAlignment = Alignment.CenterVertically) {
            // 左侧：流水用途 + 时间
            Column(Modifier.weight(1f)) {
                Text(l.title, color = SdColor.ink, fontSize = SdType.rowSub, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                Text(formatTime(l.createdAt), color = SdColor.inkTertiary, fontSize = SdType.micro)
            }
            Spacer(Modifier.width(SdSpace.md))
            // 右侧：收入用成功色、支出用墨色，次行为变动后余额
            Column(horizontalAlignment = Alignment.End) {
                // The sign comes from direction, not from amountCents. The amount and the
                // balanceAfter line below are both passed through Money.yuan.
                Text(
                    (if (isIn) "+" else "-") + Money.yuan(l.amountCents),
                    color = if (isIn) SdColor.success else SdColor.ink,
                    fontSize = SdType.rowTitle, fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(3.dp))
                Text("余额 " + Money.yuan(l.balanceAfter), color = SdColor.inkTertiary, fontSize = SdType.micro)
            }
        }
        // The divider sits inside this entry's Column, under its Row, so it spans the entry's full
        // width.
        if (showDivider) Hairline(Modifier, 16)
    }
}

/**
 * ts is passed to Date(Long) and is therefore read as epoch milliseconds. A zero or negative value
 * returns an empty string, which leaves the time line under the title blank.
 */
private fun formatTime(ts: Long): String {
    if (ts <= 0) return ""
    // Locale.CHINA fixes only the locale. The time zone is the device default, so the same ts can
    // show a different clock time on devices set to different zones.
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(ts))
}
