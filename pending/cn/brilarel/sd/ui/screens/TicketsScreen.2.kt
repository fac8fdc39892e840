/*
 * Draws one tappable ticket card and hands the tap back to the caller through onClick. The
 * ticket's status string picks a background and foreground colour pair for the status tag. The
 * card then stacks a title row, a kind-and-number row, an optional detail block and a footer row.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.brilarel.sd.data.Ticket
import cn.brilarel.sd.ui.components.SdTag
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdType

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
