/*
 * Shows one support ticket's detail. It loads the ticket by number from PlatformRepo, then shows a
 * spinner, an error or not-found message, or a scrolling conversation made of a header, the
 * initial description, the replies and a closed notice. Screen state lives in remembered vars.
 * Sending a reply replaces the ticket with the one the server returns, which changes the reply
 * count and triggers the scroll effect. For tickets whose status is not "closed", an input bar
 * stays pinned under the list, and Bubble draws each message on the left or right side.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.brilarel.sd.data.PlatformRepo
import cn.brilarel.sd.data.Ticket
import cn.brilarel.sd.ui.components.Hairline
import cn.brilarel.sd.ui.components.SdTag
import cn.brilarel.sd.ui.components.SdTopBar
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdType
import kotlinx.coroutines.launch

/**
 * Owns all state for one ticket number; onBack is passed to the top bar's back action.
 */
@Composable
private fun TicketDetailScreen(ticketNo: String, onBack: () -> Unit) {
    // The ticket stays null until the first load finishes, and also when the load fails.
    var tk by remember { mutableStateOf<Ticket?>(null) }
    // Starts as true so the first frame shows the spinner instead of the not-found message.
    var loading by remember { mutableStateOf(true) }
    // Holds the failure message from loading, which is shown in place of the default not-found
    // text.
    var error by remember { mutableStateOf<String?>(null) }
    var reply by remember { mutableStateOf("") }
    // Set true while a reply request is running, so the send button is disabled during that time.
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Keyed on ticketNo, so the load runs again if this screen is reused for another ticket.
    // runCatching turns a thrown exception into the error text, so loading is always cleared
    // afterwards.
    LaunchedEffect(ticketNo) {
        loading = true
        runCatching { PlatformRepo.ticket(ticketNo) }.onSuccess { tk = it }.onFailure { error = it.message }
        loading = false
    }
    // 回复后滚到列表底部（显示新回复）。
    LaunchedEffect(tk?.replies?.size) {
        // The key changes from null to the first count, so this also runs after the initial load.
        // Index 0 is the header, so with no description and 3 replies, index 3 is the third reply.
        val n = (tk?.replies?.size ?: 0)
        if (n > 0) listState.animateScrollToItem(n)
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(SdColor.bg)
            .statusBarsPadding()
            .imePadding()
    ) {
        SdTopBar("工单详情", onBack)
        // Order matters: loading is checked first, so a stale null ticket never shows the
        // not-found text mid-load.
        when {
            loading -> Box(Modifier.fillMaxWidth().padding(vertical = 60.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = SdColor.brand, strokeWidth = 2.dp)
            }
            tk == null -> Box(Modifier.fillMaxWidth().padding(vertical = 60.dp), contentAlignment = Alignment.Center) {
                // Reached when the load failed, or when it succeeded but returned null with no
                // error set.
                Text(error ?: "工单不存在", color = SdColor.inkTertiary, fontSize = SdType.caption)
            }
            else -> {
                // The tk == null branch above means tk is set here. Copying it to t gives the
                // lambdas below a single, fixed value.
                val t = tk!!
                // weight(1f) lets the list take the leftover height, so the input bar stays at the
                // bottom and rises with the keyboard through imePadding.
                LazyColumn(Modifier.weight(1f), state = listState, contentPadding = PaddingValues(bottom = SdSpace.lg)) {
                    // 工单头：标题 + 类型 + 编号 + 时间。
                    item {
                        Column(
                            Modifier.fillMaxWidth().background(SdColor.surface).padding(SdSpace.page)
                        ) {
                            Text(t.title, color = SdColor.ink, fontSize = SdType.rowTitle, fontWeight = FontWeight.Medium, lineHeight = 22.sp)
                            Spacer(Modifier.height(8.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                SdTag(t.kindLabel, fill = SdColor.fill, ink = SdColor.inkSecondary)
                                Spacer(Modifier.width(8.dp))
                                Text(t.ticketNo, color = SdColor.inkTertiary, fontSize = SdType.micro)
                                Spacer(Modifier.width(8.dp))
                                Text(formatDateTime(t.createdAt), color = SdColor.inkTertiary, fontSize = SdType.micro)
                            }
                            // The handler line and its spacing appear only when an assignee is
                            // present.
                            t.assignee?.let {
                                Spacer(Modifier.height(6.dp))
                                Text("处理人：$it", color = SdColor.inkTertiary, fontSize = SdType.micro)
                            }
                        }
                        Hairline()
                    }
                    // 初始描述（用户首条）作为气泡。
                    t.detail?.let { detail ->
                        item { Bubble(detail, t.createdAt, mine = false, name = "我") }
                    }
                    // 回复会话：role=user 靠右品牌色，其余靠左。
                    items(t.replies) { r -> Bubble(r.content, r.createdAt, mine = r.role == "user", name = r.author) }
                    // Status is compared as a plain string, and any value other than "closed"
                    // counts as open.
                    if (t.status == "closed") {
                        item {
                            Box(Modifier.fillMaxWidth().padding(vertical = SdSpace.lg), contentAlignment = Alignment.Center) {
                                Text("工单已关闭", color = SdColor.inkTertiary, fontSize = SdType.micro)
                            }
                        }
                    }
                }
                // 回复输入（关闭的工单不可回复）。
                if (t.status != "closed") {
                    // Shown only for tickets that are not closed, which matches the notice at the
                    // end of the list.
                    Column(Modifier.background(SdColor.surface)) {
                        Hairline()
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = SdSpace.page, vertical = SdSpace.sm),
                            verticalAlignment = Alignment.Bottom
                        ) {
                            Box(
                                Modifier
                                    .weight(1f)
                                    .height(40.dp)
                                    .clip(RoundedCornerShape(SdRadius.sm))
                                    .background(SdColor.fill)
                                    .padding(horizontal = SdSpace.md),
                                contentAlignment = Alignment.CenterStart
                            ) {
                                // A placeholder is drawn under the text field in the same Box
                                // while the input is empty, and it disappears once a character is
                                // typed.
                                if (reply.isEmpty()) Text("补充说明或追问…", color = SdColor.inkDisabled, fontSize = SdType.rowSub)
                                BasicTextField(
                                    value = reply,
                                    onValueChange = { reply = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    textStyle = LocalTextStyle.current.merge(TextStyle(color = SdColor.ink, fontSize = SdType.rowSub)),
                                    maxLines = 3
                                )
                            }
                            Spacer(Modifier.width(SdSpace.sm))
                            // Whitespace-only input such as "  " counts as blank, and a send
                            // already in progress also blocks the button.
                            val canSend = reply.isNotBlank() && !sending
                            Box(
                                modifier = Modifier
                                    .height(40.dp)
                                    .clip(RoundedCornerShape(SdRadius.sm))
                                    .background(if (canSend) SdColor.brand else SdColor.brandSoft)
                                    .clickable(enabled = canSend) {
                                        // If the call succeeds, the ticket is replaced by the
                                        // server's copy and the input is cleared. If it throws,
                                        // runCatching swallows the error and the typed text is
                                        // kept for another try. In both cases, sending is reset.
                                        scope.launch {
                                            sending = true
                                            runCatching {
                                                // The text is trimmed before sending, so leading and
                                                // trailing spaces never reach the server.
                                                tk = PlatformRepo.replyTicket(ticketNo, reply.trim())
                                                reply = ""
                                            }
                                            sending = false
                                        }
                                    }
                                    .padding(horizontal = 18.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // When sending is not allowed, the label uses the brand colour on
                                // the soft background, and the filled style is kept for when it
                                // can be tapped.
                                Text(if (sending) "发送中" else "发送", color = if (canSend) SdColor.inkOnBrand else SdColor.brand, fontSize = SdType.caption, fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one chat message. mine puts it on the right in brand colour, and otherwise it goes on the
 * left on the surface colour. name is accepted but not shown.
 */
@Composable
private fun Bubble(content: String, at: Long, mine: Boolean, name: String) {
    // The 6dp corner is the bubble's tail: bottom-end for mine and bottom-start for others, with
    // the other three corners rounded at lg.
    val bubbleShape = RoundedCornerShape(
        topStart = SdRadius.lg, topEnd = SdRadius.lg,
        bottomStart = if (mine) SdRadius.lg else 6.dp,
        bottomEnd = if (mine) 6.dp else SdRadius.lg
    )
    Column(Modifier.fillMaxWidth().padding(horizontal = SdSpace.page, vertical = 6.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
            // A weighted spacer before the bubble pushes it right, and the one after it pushes
            // others' bubbles left.
            if (mine) Spacer(Modifier.weight(1f))
            // widthIn caps long messages at 300dp so they wrap and never span the full row.
            Column(
                Modifier
                    .widthIn(max = 300.dp)
                    .clip(bubbleShape)
                    .background(if (mine) SdColor.brand else SdColor.surface)
                    .padding(horizontal = SdSpace.md, vertical = 8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(content, color = if (mine) Color.White else SdColor.ink, fontSize = SdType.rowSub, lineHeight = 19.sp)
                Spacer(Modifier.height(2.dp))
                // The timestamp is dimmed white at 70% opacity on the brand bubble and tertiary
                // ink on the surface bubble.
                Text(formatDateTime(at), color = if (mine) Color.White.copy(alpha = 0.7f) else SdColor.inkTertiary, fontSize = SdType.micro)
            }
            if (!mine) Spacer(Modifier.weight(1f))
        }
    }
}
