/*
 * The inbox: a list of message cards keyed by message id, with the unread count under the title
 * and a mark-all-read action. Clicking a card toggles it as the one expanded message; the first
 * expand of an unread message sends the read request, then updates itemsState and lowers unread.
 * An expanded message with a link offers it through onOpenLink. A reload counter drives the
 * fetch; mark-all-read bumps it (markAllReadAndReload). An empty inbox shows img_empty_msg.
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.R
import cn.brilarel.sd.data.NotifyMessage
import cn.brilarel.sd.data.PlatformRepo
import cn.brilarel.sd.ui.components.EmptyState
import cn.brilarel.sd.ui.components.SdCard
import cn.brilarel.sd.ui.components.SdTag
import cn.brilarel.sd.ui.components.SdTopBar
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText
import cn.brilarel.sd.ui.theme.SdType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** 消息通知：收件箱、单条已读（展开即读）、全部已读、消息链接。 */
@Composable
fun MessagesScreen(onBack: () -> Unit, onOpenLink: (String, String) -> Unit) {
    val itemsState = remember { mutableStateOf<List<NotifyMessage>>(emptyList()) }
    val unread = remember { mutableIntStateOf(0) }
    // Holds the id of the one expanded message, or null.
    val expanded = remember { mutableStateOf<String?>(null) }
    // 递增即重新拉取收件箱
    val reloadKey = remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    val coroutineScope = rememberCoroutineScope()

    LaunchedEffect(reloadKey.intValue) {
        // A failed fetch keeps the list on screen; the unread total comes from the same reply.
        runCatching { PlatformRepo.inbox(30) }
            .onSuccess { (list, n) -> itemsState.value = list; unread.intValue = n }
        loading = false
    }

    Column(Modifier.fillMaxSize().background(SdColor.bg).statusBarsPadding()) {
        SdTopBar(
            "消息通知", onBack,
            action = "全部已读",
            subtitle = if (unread.intValue > 0) "${unread.intValue} 条未读" else null,
            onAction = if (unread.intValue > 0) ({ coroutineScope.launch { markAllReadAndReload(reloadKey) } }) else null,
        )
        val items = itemsState.value
        if (!loading && items.isEmpty()) {
            EmptyState("暂无消息", "订单、账务与工单的通知会出现在这里", image = R.drawable.img_empty_msg)
            return@Column
        }
        LazyColumn(
            contentPadding = PaddingValues(SdSpace.page),
            verticalArrangement = Arrangement.spacedBy(SdSpace.sm),
        ) {
            // Keyed by message id; the content type stays the default null.
            items(items, key = { it.id }) {
                val isExpanded = expanded.value == it.id
                MessageCard(
                    msg = it,
                    expanded = isExpanded,
                    onClick = remember(it, coroutineScope) {
                        {
                            // Only one id is stored, so expanding a message collapses any other, and
                            // clicking the open one stores null.
                            expanded.value = if (expanded.value == it.id) null else it.id
                            // The first expand of an unread message marks it as read locally, whether or not the request succeeds.
                            if (!it.read) {
                                coroutineScope.launch {
                                    runCatching { PlatformRepo.markRead(it.id) }
                                    // Builds a new list that changes only the matching id, so observers of
                                    // itemsState see the change.
                                    itemsState.value = itemsState.value.map { m ->
                                        if (m.id == it.id) m.copy(read = true) else m
                                    }
                                    // Clamped so the counter never drops below zero; for example, 0 stays
                                    // 0 rather than becoming -1.
                                    unread.intValue = (unread.intValue - 1).coerceAtLeast(0)
                                }
                            }
                        }
                    },
                    onOpenLink = onOpenLink,
                )
            }
        }
    }
}

/** 一条消息：未读红点、标题、分类、时间；展开后显示全文与链接。 */
@Composable
private fun MessageCard(msg: NotifyMessage, expanded: Boolean, onClick: () -> Unit, onOpenLink: (String, String) -> Unit) {
    SdCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (!msg.read) {
                Box(Modifier.size(7.dp).clip(CircleShape).background(SdColor.danger))
                Spacer(Modifier.width(6.dp))
            }
            Text(
                msg.title, Modifier.weight(1f), color = SdColor.ink, style = SdText.rowTitle,
                fontWeight = if (msg.read) FontWeight.Normal else FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(SdSpace.sm))
            SdTag(msg.categoryLabel, SdColor.fill, SdColor.inkSecondary)
        }
        Spacer(Modifier.height(SdSpace.xs))
        // Collapsed cards show two lines of the body; the expanded one shows it whole.
        Text(
            msg.body, color = SdColor.inkSecondary, fontSize = SdType.rowSub,
            maxLines = if (expanded) Int.MAX_VALUE else 2, overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(SdSpace.xs))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (msg.createdAt > 0) SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(msg.createdAt)) else "",
                Modifier.weight(1f), color = SdColor.inkTertiary, fontSize = SdType.micro,
            )
            if (expanded && msg.link != null) {
                Text(
                    "查看详情 ›", Modifier.clickable { onOpenLink(msg.link, msg.title) },
                    color = SdColor.brand, fontSize = SdType.caption, fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
