/*
 * Renders a private composable for an AI creation screen: a bordered surface card holding a
 * vertical stack of texts, each followed by a small tap target that passes that exact string to
 * the caller's onCopy callback. The copying itself happens only in the callback; this code never
 * touches the clipboard. Colors, spacing, radii and the icon all come from the shared Sd theme
 * objects.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText

// Draws a card that lists copyable texts, each with a tap target that copies it.

@Composable
private fun TextCopyCard(texts: List<String>, onCopy: (String) -> Unit) {
    // The shape is built once and used for both clip and border, so the background and the outline
    // share the same corners.
    val shape = RoundedCornerShape(SdRadius.sm)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(SdColor.surface)
            .border(1.dp, SdColor.line, shape)
            .padding(SdSpace.md),
    ) {
        // An empty list draws only the padded, bordered card with nothing inside.
        for (t in texts) {
            Text(t, style = SdText.body, color = SdColor.ink)
            Spacer(Modifier.height(SdSpace.sm))
            // Clipping comes before clickable, so the press ripple stays inside the small rounded
            // target and not the whole row.
            Row(
                Modifier
                    .clip(RoundedCornerShape(SdRadius.xs))
                    .clickable { onCopy(t) }
                    .padding(horizontal = 6.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null content description leaves the icon undescribed; the label beside it
                // gives the action its readable text.
                Icon(SdGlyph.copy, null,
                    tint = SdColor.inkTertiary, modifier = Modifier.size(13.dp))
                Spacer(Modifier.width(4.dp))
                Text("复制这条", fontSize = 11.sp, color = SdColor.inkTertiary)
            }
            // Divider after every text that differs from the last one
            if (t != texts.last()) {
                // The test compares values, so with ["a", "b", "a"] neither "a" gets a divider and
                // only "b" is followed by one.
                Spacer(Modifier.height(SdSpace.md))
                Box(Modifier.fillMaxWidth().height(0.5.dp).background(SdColor.lineSoft))
                Spacer(Modifier.height(SdSpace.md))
            }
        }
    }
}
