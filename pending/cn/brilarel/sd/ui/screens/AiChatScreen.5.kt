/*
 * Draws the chat screen's welcome pane: a brand icon tile, a greeting, a hint line chosen by the
 * current Phase, and a two-column grid of starter prompts. Tapping a starter passes its ask text
 * to onPick, so the caller decides what happens next. The pane holds no state and redraws from
 * phase alone.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText

@Composable
private fun WelcomePane(phase: Phase, onPick: (String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = SdSpace.page),
    ) {
        Spacer(Modifier.height(SdSpace.huge))
        // The same rounded shape is used for clip and border, so the 1 dp outline follows the
        // corners; clip runs before background, so the surface fill is rounded too.
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(SdRadius.icon))
                .background(SdColor.surface)
                .border(1.dp, SdColor.line, RoundedCornerShape(SdRadius.icon)),
            contentAlignment = Alignment.Center,
        ) {
            // contentDescription is null, so accessibility services skip the icon, and the
            // greeting text carries the meaning.
            Icon(
                imageVector = SdGlyph.sparkles,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = SdColor.brand,
            )
        }
        Spacer(Modifier.height(SdSpace.lg))
        Text("你好，我是探知", color = SdColor.ink, style = SdText.pageTitle)
        Spacer(Modifier.height(6.dp))
        // Only Phase.Idle shows the longer hint about tapping the microphone; every other phase
        // shows the short listening line.
        Text(
            if (phase == Phase.Idle) "产品、价格、办事流程都能问。点麦克风直接说，说完它就答。"
            else "我在听，你直接说就行。",
            color = SdColor.inkTertiary,
            style = SdText.rowSub,
        )
        Spacer(Modifier.height(SdSpace.xxl))
        Text("试试这样问", color = SdColor.ink, style = SdText.sectionTitle)
        Spacer(Modifier.height(SdSpace.md))
        // Starters two per row; a lone last starter keeps half the width.
        for (row in STARTERS.chunked(2)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(SdSpace.md),
            ) {
                for (starter in row) {
                    // Each card takes weight 1f, so the two cards in a row split the width left
                    // after the md gap.
                    StarterCard(starter, Modifier.weight(1f)) { onPick(starter.ask) }
                }
                // For example, five starters chunk into rows of 2, 2 and 1, and only the third row
                // gets this filler.
                if (row.size == 1) {
                    Spacer(Modifier.weight(1f))
                }
            }
            // The gap follows every row, including the last, so the grid ends with md space below
            // it.
            Spacer(Modifier.height(SdSpace.md))
        }
    }
}
