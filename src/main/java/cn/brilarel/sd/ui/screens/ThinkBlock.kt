/*
 * Renders a tappable card that shows a block of thinking text behind a one-line header. The open
 * state starts equal to `live`, so a block that is still streaming begins expanded and one that
 * has finished begins collapsed. When `live` turns false the card folds itself, and any tap on the
 * card flips the state.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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

@Composable
internal fun ThinkBlock(text: String, live: Boolean, modifier: Modifier = Modifier) {
    // Streaming: 展开跟随生成；流结束时自动折叠，用户也可手动展开/收起。
    var open by remember { mutableStateOf(live) }
    // The effect reruns only when `live` changes, and it can only close the card. If `live`
    // becomes true again, the card stays in whatever state the user last left it.
    LaunchedEffect(live) { if (!live) open = false }
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(SdRadius.sm))
            .background(SdColor.fill)
            .clickable { open = !open }
            .padding(horizontal = 12.dp, vertical = 9.dp),
    ) {
        // The header uses the brand tint only while `live` is true.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                SdGlyph.sparkles, null, Modifier.size(13.dp),
                tint = if (live) SdColor.brand else SdColor.inkTertiary,
            )
            Spacer(Modifier.width(5.dp))
            // The `open` state is checked first, so an expanded card always shows the collapse
            // label. A finished, collapsed 240-character block reads "已深度思考 · 240 字". The count is
            // `String.length`, which counts UTF-16 units.
            Text(
                when {
                    open -> "收起思考过程"
                    live -> "正在深度思考 · ${text.length} 字"
                    else -> "已深度思考 · ${text.length} 字"
                },
                Modifier.weight(1f),
                color = if (live) SdColor.brand else SdColor.inkTertiary,
                style = SdText.micro,
            )
            Icon(
                if (open) SdGlyph.chevronDown else SdGlyph.chevron, null,
                Modifier.size(14.dp),
                tint = SdColor.inkDisabled,
            )
        }
        // The full text is composed only when the card is open; when collapsed, only the header
        // row remains.
        if (open) {
            Spacer(Modifier.height(SdSpace.sm))
            Text(text, color = SdColor.inkSecondary, fontSize = 11.sp, lineHeight = 18.sp)
        }
    }
}
