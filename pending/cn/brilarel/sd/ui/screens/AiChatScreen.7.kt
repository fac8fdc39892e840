/*
 * Renders one chat message as a bubble: user messages sit right-aligned on the brand colour, and
 * every other role sits left-aligned on a bordered surface with a sparkle avatar. A non-user
 * message may also show a thinking block above the bubble. The body text depends on the message's
 * pending, text, tool and thinking fields, so a streaming reply shows a status line until its text
 * arrives and a fixed fallback if it ends blank.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText

// Chat bubble for one message, with its optional thinking block, assistant icon, text and tool line.
@Composable
private fun Bubble(m: ChatMsg) {
    // Any role other than "user" is drawn as the assistant side, so unknown roles also get the
    // icon and left alignment.
    val me = m.role == "user"
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        if (!me && m.thinking.isNotBlank()) {
            // The second argument is true only while the reply is pending and no text has arrived
            // yet; the 36dp start padding moves the block to the right of the 28dp avatar.
            ThinkBlock(m.thinking, m.pending && m.text.isEmpty(),
                Modifier.padding(start = 36.dp))
            Spacer(Modifier.height(SdSpace.sm))
        }
        Row(Modifier.fillMaxWidth(),
            horizontalArrangement = if (me) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            if (!me) {
                Box(
                    Modifier.padding(top = 2.dp, end = SdSpace.sm)
                        .size(28.dp).clip(RoundedCornerShape(SdRadius.icon)).background(SdColor.brandSoft),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(SdGlyph.sparkles, null, tint = SdColor.brand, modifier = Modifier.size(15.dp))
                }
            }
            // The 3dp corner is the bottom corner on the sender's side (bottom-end for the user,
            // bottom-start otherwise), and the other three corners use SdRadius.sm.
            val shape: Shape = RoundedCornerShape(
                topStart = SdRadius.sm,
                topEnd = SdRadius.sm,
                bottomEnd = if (me) 3.dp else SdRadius.sm,
                bottomStart = if (me) SdRadius.sm else 3.dp
            )
            Box(
                Modifier
                    .widthIn(max = 268.dp)
                    .clip(shape)
                    .background(if (me) SdColor.brand else SdColor.surface)
                    .then(if (me) Modifier else Modifier.border(1.dp, SdColor.line, shape))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column {
                    // For example, pending with empty text and tool "search" shows "search".
                    // Pending with no tool but some thinking shows the first placeholder, and with
                    // neither it shows the second. Pending text of only spaces is not empty, so it
                    // falls to the blank fallback.
                    val body = when {
                        m.pending && m.text.isEmpty() ->
                            if (m.tool.isNotEmpty()) m.tool
                            else if (m.thinking.isNotEmpty()) "正在整理…"
                            else "正在想…"
                        m.text.isBlank() -> "这次没答上来，再问一次试试。"
                        else -> m.text
                    }
                    Text(body, color = if (me) SdColor.inkOnBrand else SdColor.ink, style = SdText.body)
                    // The tool line appears under the text only once text has started, because
                    // before that the tool name is already the body.
                    if (m.pending && m.tool.isNotEmpty() && m.text.isNotEmpty()) {
                        Spacer(Modifier.height(5.dp))
                        Text(m.tool, color = SdColor.inkTertiary, style = SdText.micro)
                    }
                }
            }
        }
    }
}
