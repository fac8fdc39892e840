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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.brilarel.sd.data.ApiException
import cn.brilarel.sd.data.PlatformRepo
import cn.brilarel.sd.data.Ticket
import cn.brilarel.sd.ui.components.EmptyState
import cn.brilarel.sd.ui.components.Hairline
import cn.brilarel.sd.ui.components.SdPrimaryButton
import cn.brilarel.sd.ui.components.SdTag
import cn.brilarel.sd.ui.components.SdTopBar
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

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
            .onFailure {
                if (it is CancellationException) throw it
                if (it is ApiException && it.status == 401) onLogin() else error = it.message
            }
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
                // ticketNo keys each row so rows keep their identity across reloads.
                items(tickets, key = { it.ticketNo }) { t ->
                    // Tapping the card sets detailNo to this ticket's number and replaces any number
                    // stored before.
                    TicketCard(t) { detailNo = t.ticketNo }
                }
            }
        }
    }
    // Drawn after the Column so it composes on top of the list. Creating a ticket closes it and
    // reloads.
    if (showNew) NewTicketSheet(onDismiss = { showNew = false }, onCreated = { showNew = false; reload++ })

}

/*
 * Draws one tappable ticket card and hands the tap back to the caller through onClick. The
 * ticket's status string picks a background and foreground colour pair for the status tag. The
 * card then stacks a title row, a kind-and-number row, an optional detail block and a footer row.
 */
// Card for a single ticket: its status tag, title, kind, number, detail,
// last update time and reply count.
@Composable
private fun TicketCard(ticket: Ticket, onClick: () -> Unit) {
    // Only "closed", "processing" and "waiting" get their own colours. Any other status, including
    // an empty or unknown one such as "open", falls through to the danger pair.
    val (statusBg, statusFg) = when (ticket.status) {
        "closed" -> SdColor.fillStrong to SdColor.inkSecondary
        "processing" -> SdColor.brandSoft to SdColor.brand
        "waiting" -> SdColor.warningSoft to SdColor.warning
        else -> SdColor.dangerSoft to SdColor.danger
    }
    // Modifier order matters here. The first padding sets the page margin outside the card. Clip
    // comes before background and clickable, so both the fill and the touch ripple keep the
    // rounded corners. The last padding insets the content.
    Column(
        modifier = Modifier
            .padding(horizontal = SdSpace.page)
            .fillMaxWidth()
            .clip(RoundedCornerShape(SdRadius.sm))
            .background(SdColor.surface)
            .clickable(onClick = onClick)
            .padding(SdSpace.page),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title only the width left after the tag, so a long title is cut
            // to one ellipsized line and the status tag is never pushed off.
            Text(ticket.title, color = SdColor.ink, fontSize = SdType.rowSub, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(SdSpace.sm))
            SdTag(ticket.statusLabel, statusBg, statusFg)
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            SdTag(ticket.kindLabel, SdColor.fill, SdColor.inkSecondary)
            Spacer(Modifier.width(8.dp))
            Text(ticket.ticketNo, color = SdColor.inkTertiary, fontSize = SdType.micro, maxLines = 1)
        }
        // When detail is null, both the spacer and the text are skipped, so the card gets shorter.
        ticket.detail?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = SdColor.inkSecondary, fontSize = SdType.caption, lineHeight = 19.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(formatDateTime(ticket.updatedAt), color = SdColor.inkTertiary, fontSize = SdType.micro)
            // This weighted spacer pushes the reply count to the right edge, away from the
            // timestamp.
            Spacer(Modifier.weight(1f))
            // With zero replies the footer shows only the time. Three replies would render "3
            // 条回复".
            if (ticket.replies.isNotEmpty()) {
                Text("${ticket.replies.size} 条回复", color = SdColor.inkTertiary, fontSize = SdType.micro)
            }
        }
    }
}

/*
 * Shows one support ticket's detail. It loads the ticket by number from PlatformRepo, then shows a
 * spinner, an error or not-found message, or a scrolling conversation made of a header, the
 * initial description, the replies and a closed notice. Screen state lives in remembered vars.
 * Sending a reply replaces the ticket with the one the server returns, which changes the reply
 * count and triggers the scroll effect. For tickets whose status is not "closed", an input bar
 * stays pinned under the list, and Bubble draws each message on the left or right side.
 */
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
        // Index 0 is the header and the description, when there is one, comes next, so with no
        // description and 3 replies, index 3 is the third reply, and with one it is index 4.
        val n = (tk?.replies?.size ?: 0)
        if (n > 0) listState.animateScrollToItem(if (tk?.detail != null) n + 1 else n)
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
                                SdTag(t.kindLabel, SdColor.fill, SdColor.inkSecondary)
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
                        item { Bubble(detail, t.createdAt, fromStaff = false, name = "我") }
                    }
                    // 回复会话：客服靠左，用户靠右。Every staff reply is labelled with the ticket's
                    // assignee rather than a per-reply author, and falls back to the default name
                    // when that is null; the user's own replies show "我".
                    items(t.replies) { r ->
                        Bubble(r.content, r.createdAt, r.fromStaff, if (r.fromStaff) (t.assignee ?: "示例客服") else "我")
                    }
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
                                        // The text is trimmed before sending, so leading and
                                        // trailing spaces never reach the server; the draft state
                                        // itself is not changed here.
                                        val content = reply.trim()
                                        // The flag is set synchronously, before the coroutine
                                        // starts, so it already reads true on the next
                                        // recomposition.
                                        sending = true
                                        // If the call succeeds, the ticket is replaced by the
                                        // server's copy and the input is cleared. If it throws,
                                        // runCatching swallows the error and the typed text is
                                        // kept for another try. In both cases, sending is reset.
                                        scope.launch {
                                            runCatching { PlatformRepo.replyTicket(ticketNo, content) }.onSuccess {
                                                tk = it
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
 * Draws one chat message with a name-and-time header. Staff replies sit on the left on the surface
 * colour; the user's own messages sit on the right on brandSoft.
 */
@Composable
private fun Bubble(content: String, time: Long, fromStaff: Boolean, name: String) {
    // Staff messages align to the start edge and other messages to the end edge, which puts the
    // two sides of the conversation on opposite sides.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = SdSpace.page, vertical = SdSpace.sm),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (fromStaff) Alignment.Start else Alignment.End,
    ) {
        // The header joins the name and the formatted time with two spaces between them.
        Text(
            text = "$name  ${formatDateTime(time)}",
            fontSize = SdType.micro,
            color = SdColor.inkTertiary,
        )
        Spacer(Modifier.height(5.dp))
        // The bubble takes 86% of the row width. Its background also depends on fromStaff: surface
        // for staff and brandSoft otherwise.
        Box(
            Modifier
                .fillMaxWidth(0.86f)
                .clip(RoundedCornerShape(SdRadius.sm))
                .background(if (fromStaff) SdColor.surface else SdColor.brandSoft)
                .padding(SdSpace.md),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                content,
                fontSize = SdType.caption,
                color = SdColor.ink,
                lineHeight = 20.sp,
            )
        }
    }
}

/*
 * Shows a dialog for filing a new ticket: the user picks one of three category chips, types a
 * title and an optional description, and submits. Submission runs in a coroutine tied to the
 * dialog's composition and passes the trimmed text plus the category key to
 * PlatformRepo.createTicket, then calls onCreated. If the call throws, the exception message (or a
 * fallback text) appears under the fields and the button unlocks again. DialogField draws each
 * labelled text input, with a hint shown while it is empty.
 */
/**
 * All form state is held with remember, so it lives only while this dialog stays in composition
 * and starts from an empty form with the support category.
 */
@Composable
private fun NewTicketSheet(onDismiss: () -> Unit, onCreated: () -> Unit) {
    var title by remember { mutableStateOf("") }
    var detail by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("support") }
    // Set true on tap and cleared only on failure, so after a successful call the confirm button
    // stays disabled and a second tap cannot send a duplicate ticket.
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // This scope is cancelled when the dialog leaves composition, which also cancels a submit
    // coroutine that is still running.
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = title.isNotBlank() && !submitting,
                onClick = {
                    submitting = true
                    error = null
                    scope.launch {
                        try {
                            // Text is trimmed only here, on send. The enabled check uses
                            // isNotBlank, so a title of only spaces never reaches this call.
                            PlatformRepo.createTicket(title.trim(), detail.trim(), category)
                            // Reached only when createTicket returns without throwing.
                            onCreated()
                        } catch (e: Exception) {
                            // Any Exception is caught, so the dialog stays open and shows the
                            // message, and submitting is reset so the user can retry.
                            error = e.message ?: "提交失败"
                            submitting = false
                        }
                    }
                },
            ) { Text(if (submitting) "提交中…" else "提交") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("提交新工单") },
        text = {
            Column {
                // Category chips: key to display label
                Row(horizontalArrangement = Arrangement.spacedBy(SdSpace.sm)) {
                    // Each pair maps the key sent to createTicket to its chip label. A tap just
                    // replaces category, so exactly one chip, the one whose key equals category,
                    // is drawn in brand colours.
                    listOf("support" to "技术支持", "delivery" to "交付", "after_sale" to "售后").forEach { (k, label) ->
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(SdRadius.sm))
                                .background(if (category == k) SdColor.brandSoft else SdColor.fill)
                                .clickable { category = k }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                        ) {
                            Text(
                                label,
                                fontSize = SdType.micro,
                                color = if (category == k) SdColor.brand else SdColor.inkSecondary,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(SdSpace.md))
                DialogField("标题", title, "一句话说明问题") { title = it }
                DialogField("详细描述", detail, "什么场景、什么现象、期望是什么", singleLine = false) { detail = it }
                // Rendered only while error is non-null. Every new submit clears it first.
                error?.let {
                    Spacer(Modifier.height(SdSpace.sm))
                    Text(it, fontSize = SdType.micro, color = SdColor.danger)
                }
            }
        },
        shape = RoundedCornerShape(SdRadius.md),
        containerColor = SdColor.surface,
    )
}

/**
 * A labelled text input. Setting singleLine to false lets the description wrap over several lines.
 */
@Composable
private fun DialogField(
    label: String,
    value: String,
    placeholder: String,
    singleLine: Boolean = true,
    onChange: (String) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = SdSpace.md)) {
        Text(text = label, color = SdColor.inkTertiary, fontSize = SdType.micro)
        Spacer(Modifier.height(5.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (singleLine) 40.dp else 78.dp)
                .clip(RoundedCornerShape(SdRadius.sm))
                .background(SdColor.fill)
                .padding(horizontal = SdSpace.md, vertical = if (singleLine) 0.dp else 10.dp),
            contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart,
        ) {
            // The placeholder is drawn first in the same Box, so the text field sits on top of it.
            // It disappears once value has any character, even a space.
            if (value.isEmpty()) {
                Text(placeholder, color = SdColor.inkDisabled, fontSize = SdType.caption)
            }
            // Single-line fields are 40dp tall and centred. Multi-line fields are 78dp tall,
            // top-aligned, with 10dp vertical padding and at most four lines.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = LocalTextStyle.current.merge(TextStyle(color = SdColor.ink, fontSize = SdType.rowSub)),
                singleLine = singleLine,
                maxLines = if (singleLine) 1 else 4,
            )
        }
    }
}

/**
 * Zero or negative timestamps give an empty string. Otherwise epoch milliseconds are shown as
 * month-day hour:minute in the default time zone. For example, a value on 7 March at 14:05 gives
 * 03-07 14:05. A new formatter is built per call, so no SimpleDateFormat is shared between
 * threads.
 */
private fun formatDateTime(ts: Long): String {
    if (ts <= 0) return ""
    return SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(ts))
}
