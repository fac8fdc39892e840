/*
 * Builds the chat composer row from a mic button, a central input area and a primary action
 * button, all driven by one Phase value and callbacks from the caller. The phase decides what the
 * centre shows: a waveform strip with a hint while listening, a status text while transcribing,
 * and otherwise an editable text field. It also decides which callback the right-hand button
 * fires. InputRow keeps no state of its own, because the draft, bars and hint come from the caller
 * and every tap is reported back through the lambdas. The row therefore changes only when the
 * caller updates phase or draft.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText

// ──────────────────────────────────────────────────────────────────────────
// Composer / input. The mic button starts dictation; while listening the
// input shows a waveform and the primary button finishes the recording.
// ──────────────────────────────────────────────────────────────────────────

@Composable
private fun InputRow(
    phase: Phase,
    hint: String,
    level: Float,
    bars: List<Float>,
    sec: Int,
    draft: String,
    onDraftChange: (String) -> Unit,
    onMicTap: () -> Unit,
    onFinish: () -> Unit,
    onSend: () -> Unit,
    onStop: () -> Unit,
) {
    // listening, transcribing and busy all compare the same phase, so at most one can be true; any
    // other phase leaves all three false and counts as idle.
    val listening = phase == Phase.Listening
    val transcribing = phase == Phase.Transcribing
    val busy = phase == Phase.Thinking || phase == Phase.Speaking
    // Sending needs non-blank text and an idle phase; a draft of only spaces gives canSend false
    // even when idle.
    val canSend = draft.isNotBlank() && !busy && !listening && !transcribing

    // Bottom alignment keeps the mic and action buttons on the bottom edge while the text field
    // grows toward its five-line limit.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(SdSpace.md, SdSpace.sm, SdSpace.md, SdSpace.md),
        verticalAlignment = Alignment.Bottom,
    ) {
        // ·Mic
        MicButton(phase, level, onMicTap)
        Spacer(Modifier.width(SdSpace.sm))

        // ·Input(+waveform while dictating)
        Box(
            Modifier
                .weight(1f)
                .heightIn(min = 40.dp, max = 120.dp)
                .clip(RoundedCornerShape(SdRadius.btn))
                .background(if (listening) SdColor.brandSoft else SdColor.fill)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The else branch covers both idle and busy phases, so the draft stays on screen and
            // remains editable while thinking or speaking.
            when {
                listening -> RecordingStrip(bars, hint, sec)
                transcribing -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "正在转成文字…",
                        color = SdColor.inkTertiary,
                        fontSize = 14.sp,
                    )
                }
                else -> {
                    // The placeholder sits in the same Box, under the field, and shows only for an
                    // exactly empty draft, so a draft of spaces hides it.
                    if (draft.isEmpty()) {
                        Text("说点什么…", color = SdColor.inkDisabled, style = SdText.body)
                    }
                    BasicTextField(
                        value = draft,
                        onValueChange = onDraftChange,
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = SdColor.ink, fontSize = 14.sp, lineHeight = 21.sp),
                        maxLines = 5,
                        cursorBrush = SolidColor(SdColor.brand),
                    )
                }
            }
        }
        Spacer(Modifier.width(SdSpace.sm))

        // ·Primary button: finish while listening, send when there's text,
        // stop while transcribing/speaking/thinking.
        val (icon, iconTint, bg, clickable, onClick) = when {
            listening -> ActionSpec(SdGlyph.check, Color.White, SdColor.brand, true, onFinish)
            // While transcribing, stop uses a muted fill and grey icon, unlike the brand-coloured
            // stop shown while thinking or speaking.
            transcribing -> ActionSpec(SdGlyph.x, SdColor.inkSecondary, SdColor.fill, true, onStop)
            busy -> ActionSpec(SdGlyph.x, Color.White, SdColor.brand, true, onStop)
            canSend -> ActionSpec(SdGlyph.send, Color.White, SdColor.brand, true, onSend)
            else -> ActionSpec(SdGlyph.send, SdColor.inkDisabled, SdColor.fill, false) {}
        }
        Box(
            Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(SdRadius.btn))
                .background(bg)
                .clickable(enabled = clickable, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                icon,
                contentDescription = when {
                    listening -> "说完了"
                    busy || transcribing -> "停止"
                    else -> "发送"
                },
                modifier = Modifier.size(19.dp),
                tint = iconTint,
            )
        }
    }
}

/** Visual spec for the primary action button, destructured positionally in InputRow. */
private data class ActionSpec(
    val icon: ImageVector,
    val iconTint: Color,
    val bg: Color,
    val clickable: Boolean,
    val onClick: () -> Unit,
)

@Composable
private fun MicButton(phase: Phase, level: Float, onTap: () -> Unit) {
    val active = phase == Phase.Listening
    val pulse = rememberInfinite(0f, 1f, 750)
    /**
     * The ring size follows pulse linearly: pulse 0 gives 28dp and pulse 1 gives 36dp. When not
     * listening it stays fixed at 28dp and is not drawn.
     */
    val ringR = if (active) 28f + 8f * pulse else 28f

    Box(Modifier.size(52.dp), contentAlignment = Alignment.Center) {
        if (active) {
            Box(
                Modifier
                    .size(ringR.dp)
                    .clip(CircleShape)
                    .background(SdColor.danger.copy(alpha = 0.2f))
            )
        }
        Box(
            Modifier
                .size(44.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = ripple(bounded = false, radius = 22.dp),
                    onClick = onTap,
                )
                .clip(CircleShape)
                .background(if (active) SdColor.danger else SdColor.fill),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                SdGlyph.mic,
                contentDescription = if (active) "点亮开说完了" else "点亮开开始说话",
                tint = if (active) Color.White else SdColor.brand,
                modifier = Modifier.size(22.dp),
            )
        }
    }
}

@Composable
private fun RecordingStrip(bars: List<Float>, hint: String, sec: Int) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // A fixed danger-coloured dot marks that recording is in progress.
        Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(SdColor.danger)
        )
        Spacer(Modifier.width(8.dp))
        Row(
            Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // One bar is drawn per list entry, and each height is the value times 22dp: 0.5 gives
            // 11dp and 1.0 gives 22dp. Values above 1 grow past that.
            bars.forEach { h ->
                Box(
                    Modifier
                        .width(2.5.dp)
                        .height((h * 22f).dp)
                        .clip(RoundedCornerShape(percent = 50))
                        .background(SdColor.brand)
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // After the weighted bar row takes the remaining width, the hint keeps its natural width
        // and is aligned to the end.
        Text(
            hint,
            color = SdColor.danger,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.wrapContentWidth(Alignment.End),
        )
    }
}
