/*
 * Two private composables draw a voice-input control whose look follows the caller's Phase, audio
 * level and elapsed seconds. MicButton picks its icon, tint and pulse from the phase, and
 * RecordingStrip shows level bars, a hint and a timer. Neither keeps state of its own, so each
 * recomposition simply reflects the values passed in.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace

@Composable
private fun MicButton(
    phase: Phase,
    level: Float,
    onClick: () -> Unit,
) {
    val recording = phase == Phase.Listening
    val busy = phase == Phase.Transcribing
    val ai = phase == Phase.Thinking || phase == Phase.Speaking
    // While Listening the button scales by 1 + 0.08 × level, so a level of 0.5 gives 1.04 (about
    // 41.6dp). In every other phase it stays at 40dp on the neutral fill.
    Box(
        Modifier
            .size(40.dp)
            .scale(if (recording) 1f + 0.08f * level else 1f)
            .clip(RoundedCornerShape(SdRadius.btn))
            .background(if (recording) SdColor.brand else SdColor.fill)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // While Listening the icon and its accessibility description switch to a stop action.
        // Otherwise they show the microphone.
        Icon(
            if (recording) SdGlyph.x else SdGlyph.mic,
            if (recording) "停止录音" else "语音输入",
            Modifier.size(20.dp),
            tint = when {
                // The branches are tried in order. Recording wins, Transcribing dims the icon
                // most, and Thinking or Speaking is dimmed less.
                recording -> Color.White
                busy -> SdColor.inkDisabled
                ai -> SdColor.inkTertiary
                else -> SdColor.inkSecondary
            },
        )
    }
}

@Composable
private fun RecordingStrip(
    bars: List<Float>,
    hint: String,
    sec: Int,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Bar height is 4 + 18 × v dp: v = 0 leaves a 4dp stub, 0.5 gives 13dp and 1 gives 22dp.
        // Bars at 0.06 or below are the faded ones.
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each bar grows with its level; quiet bars are drawn faded.
            bars.forEachIndexed { _, v ->
                Box(
                    Modifier
                        .width(3.dp)
                        .height((4 + 18 * v).dp)
                        .clip(RoundedCornerShape(1.5.dp))
                        .background(if (v > 0.06f) SdColor.brand else SdColor.brand.copy(alpha = 0.28f))
                )
            }
        }
        Spacer(Modifier.width(SdSpace.sm))
        // An empty hint falls back to a listening placeholder. The weight pushes the timer to the
        // row's right end.
        Text(
            hint.ifEmpty { "正在听…" },
            Modifier.weight(1f),
            color = SdColor.brand,
            fontSize = 13.sp,
            maxLines = 1,
        )
        // The timer shows minutes and zero-padded seconds, so 75 becomes "1:15" and 5 becomes
        // "0:05".
        Text(
            "%d:%02d".format(sec / 60, sec % 60),
            color = SdColor.inkTertiary,
            fontSize = 12.sp,
        )
    }
}
