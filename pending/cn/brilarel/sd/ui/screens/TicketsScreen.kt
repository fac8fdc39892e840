/*
 * Shows the signed-in user's ticket list and switches between loading, error, empty and list
 * views, with a detail screen and a new-ticket sheet layered on top. One LaunchedEffect keyed on
 * the reload counter fetches tickets from PlatformRepo. Any child that may change tickets bumps
 * that counter to refetch: leaving the detail view, creating a ticket or pressing retry. Opening a
 * ticket sets detailNo, and the screen then renders only the detail view until that value is
 * cleared.
 */
package cn.brilarel.sd.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.data.ApiException
import cn.brilarel.sd.data.PlatformRepo
import cn.brilarel.sd.data.Ticket
import cn.brilarel.sd.ui.components.EmptyState
import cn.brilarel.sd.ui.components.SdPrimaryButton
import cn.brilarel.sd.ui.components.SdTopBar
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdType

// ── 工单列表 ──────────────────────────────────────────────────

@Composable
fun TicketsScreen(onBack: () -> Unit, onLogin: () -> Unit) {
    var tickets by remember { mutableStateOf<List<Ticket>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only ever incremented; each change re-keys the LaunchedEffect below and starts a fresh
    // fetch.
    var reload by remember { mutableIntStateOf(0) }
    var detailNo by remember { mutableStateOf<String?>(null) }
    var showNew by remember { mutableStateOf(false) }

    // 新建 sheet 或工单详情打开时拦截返回键，先关闭子层。
    BackHandler(enabled = showNew || detailNo != null) {
        // The sheet closes before the detail view, so with both open it takes two back presses to
        // reach the list.
        if (showNew) showNew = false else detailNo = null
    }

    // Runs once on first composition and again after every reload++.
    LaunchedEffect(reload) {
        loading = true
        error = null
        runCatching { PlatformRepo.tickets() }
            .onSuccess { tickets = it }
            .onFailure { if (it is ApiException && it.status == 401) onLogin() else error = it.message }
        loading = false
    }

    // While a ticket number is set, the detail view replaces the whole screen. The early return
    // also skips the new-ticket sheet.
    detailNo?.let { no ->
        TicketDetailScreen(no, onBack = {
            detailNo = null
            reload++
        })
        return
    }

    Column(modifier = Modifier.fillMaxSize().background(SdColor.bg).statusBarsPadding()) {
        SdTopBar("工单与售后", onBack, "新建", onAction = { showNew = true })
        // Branch order matters: a failed refetch shows the error view even if older tickets are
        // still held.
        when {
            loading -> Box(Modifier.fillMaxWidth().padding(vertical = 60.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = SdColor.brand, strokeWidth = 2.dp)
            }
            error != null -> Column(Modifier.fillMaxWidth().padding(vertical = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The when branch already checked for null, but a delegated property cannot be
                // smart-cast, hence the !!.
                Text(error!!, fontSize = SdType.caption, color = SdColor.inkTertiary)
                Spacer(Modifier.height(SdSpace.md))
                SdPrimaryButton("重试", Modifier.width(120.dp)) { reload++ }
            }
            tickets.isEmpty() -> EmptyState("暂无工单", "项目制产品付款后会自动开工单；遇到问题也可以主动提交", SdGlyph.messageSquare)
            else -> LazyColumn(
                contentPadding = PaddingValues(top = SdSpace.sm, bottom = SdSpace.xxl),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // ticketNo keys each row so rows keep their identity across reloads. A kind other
                // than refund_menu or warranty falls back to the generic ticket icon and title.
                items(tickets, key = { it.ticketNo }) { t ->
                    SdListRow(
                        icon = when (t.kind) { "refund_menu" -> SdGlyph.refund; "warranty" -> SdGlyph.gift; else -> SdGlyph.messageSquare },
                        iconTint = SdColor.swapFg, iconBg = SdColor.swapFg.copy(alpha = 0.12f),
                        title = when (t.kind) { "refund_menu" -> "售后·退款申请"; "warranty" -> "质保反馈"; else -> "客户工单" },
                        subtitle = t.ticketNo, meta = t.statusLabel(),
                    ) { detailNo = t.ticketNo }
                }
            }
        }
    }
    // Drawn after the Column so it composes on top of the list. Creating a ticket closes it and
    // reloads.
    if (showNew) NewTicketSheet(onDismiss = { showNew = false }, onCreated = { showNew = false; reload++ })

}
