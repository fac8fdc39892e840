/*
 * Holds the reply side of a ticket detail screen: thin accessors that read or write Compose
 * MutableState values, a handler that starts sending a reply, and a Bubble composable that draws
 * one message. The handler reads the draft through these accessors and raises the sending flag. It
 * then hands the trimmed text, together with the draft, flag and ticket states, to sendReply in a
 * coroutine launched on the caller's scope.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.brilarel.sd.data.Ticket
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State accessors used by the ticket detail screen.
private fun readTicket(state: MutableState<Ticket>): Ticket = state.value

private fun readEnabled(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTitle(state: MutableState<String>): String {
    return state.value
}

private fun readDraft(state: MutableState<String>): String {
    return state.value
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Trims the reply draft, marks the reply as sending and posts it in the background.
private fun onSendReply(
    scope: CoroutineScope,
    replyDraft: MutableState<String>,
    replySending: MutableState<Boolean>,
    ticketId: String,
    full: MutableState<Ticket>,
) {
    // Trimming drops leading and trailing whitespace, so a draft of "  hi \n" is sent as "hi"; the
    // draft state itself is not changed here.
    val content = readDraft(replyDraft).trim()
    // The flag is set synchronously, before the coroutine starts, so it already reads true on the
    // next recomposition.
    setFlag(replySending, true)
    // The states are passed as objects rather than their current values, so sendReply can read and
    // write them from inside the coroutine.
    scope.launch { sendReply(ticketId, content, full, replyDraft, replySending) }
}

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
