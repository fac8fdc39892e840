/*
 * Builds the bottom composer of the chat screen: a hairline divider, a row with two toggle chips
 * and a status label, and then either a hands-free voice bar or a text and voice input row. All
 * state comes from the caller. The composable only reads the flags, phase, levels and draft, and
 * reports changes through callbacks, so chips and text update only when the caller passes the new
 * values back in.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.ui.components.SdChip
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText

@Composable
private fun Composer(
    deep: Boolean, onDeepChange: (Boolean) -> Unit,
    handsfree: Boolean, onHandsfree: (Boolean) -> Unit,
    phase: Phase, hint: String, level: Float, bars: List<Float>, sec: Int,
    draft: String, onDraftChange: (String) -> Unit,
    onMicTap: () -> Unit, onFinish: () -> Unit, onSend: () -> Unit, onStop: () -> Unit,
) {
    // imePadding lifts the whole composer, divider included, above the soft keyboard.
    Column(
        Modifier.fillMaxWidth().background(SdColor.surface).imePadding()
    ) {
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(SdColor.line))

        // 模式行：深度思考 / 连续对话 + 右侧状态文案
        Row(
            Modifier.fillMaxWidth().padding(start = SdSpace.lg, top = SdSpace.sm, end = SdSpace.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each chip calls its callback with the negated current value and keeps no state of
            // its own.
            SdChip(
                text = "深度思考", on = deep,
                leadingGlyph = SdGlyph.sparkles,
                onClick = { onDeepChange(!deep) },
            )
            Spacer(Modifier.width(SdSpace.sm))
            SdChip(
                text = "连续对话", on = handsfree,
                leadingGlyph = SdGlyph.headset,
                onClick = { onHandsfree(!handsfree) },
            )
            // The weighted spacer takes all leftover width, which pushes the status text to the
            // right edge.
            Spacer(Modifier.weight(1f))
            // The first matching branch wins, so Thinking with deep on and sec = 12 shows "深度思考中
            // 12s". When no phase matches, deep alone still shows its hint; otherwise the label is
            // empty.
            val status = when {
                phase == Phase.Transcribing -> "正在转成文字…"
                phase == Phase.Thinking && deep -> "深度思考中 ${sec}s"
                phase == Phase.Thinking -> "正在想 ${sec}s"
                phase == Phase.Speaking && handsfree -> "正在输出 · 直接说话可打断"
                phase == Phase.Speaking -> "正在输出"
                deep -> "先想再说，只出文字"
                else -> ""
            }
            // The label uses the brand colour only while Thinking.
            Text(
                status, style = SdText.micro,
                color = if (phase == Phase.Thinking) SdColor.brand else SdColor.inkTertiary,
            )
        }

        // Only InputRow receives bars, the draft, send and stop, so these have no effect while
        // hands-free is on.
        if (handsfree) {
            HandsfreeBar(phase, hint, level, sec, onMicTap, onFinish)
        } else {
            InputRow(phase, hint, level, bars, sec, draft, onDraftChange, onMicTap, onFinish, onSend, onStop)
        }
    }
}
