/*
 * Draws the hands-free voice bar: a status caption picked from the current Phase, a round action
 * button and a fixed hint line. The caller owns phase, hint, level and sec and redraws the bar
 * when they change. The button's tap calls onFinish while listening and onMicTap in every other
 * phase.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText

// --- 底栏 ---
@Composable
private fun HandsfreeBar(
    phase: Phase,
    hint: String,
    level: Float,
    sec: Int,
    onMicTap: () -> Unit,
    onFinish: () -> Unit,
) {
    // These flags drive the caption colour, the button scale, the background, the click target and
    // the icon choice below.
    val listening = phase == Phase.Listening
    val thinking = phase == Phase.Thinking
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = SdSpace.md, bottom = SdSpace.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The when covers every Phase with no else, so a new Phase value needs a branch here.
        // Listening falls back to a default line when hint is empty. Thinking shows elapsed
        // seconds only when sec > 0: sec 3 adds "3s", and sec 0 adds nothing.
        val status = when (phase) {
            Phase.Idle -> "点一下开始说话"
            Phase.Listening -> hint.ifEmpty { "我在听" }
            Phase.Transcribing -> "正在转成文字…"
            Phase.Thinking -> if (sec > 0) "正在想… ${sec}s" else "正在想…"
            Phase.Speaking -> "正在回答，点一下可以打断"
        }
        Text(
            text = status,
            color = if (listening) SdColor.brand else SdColor.inkTertiary,
            style = SdText.caption,
        )
        Spacer(Modifier.height(SdSpace.md))
        // 中央大按钮：听时带一点放大脉冲（跟录音电平），其余时是安静的纯色圆
        val scale = if (listening) 1f + 0.08f * level else 1f
        // Idle and Transcribing fall into else, so they share the brand colour used while
        // listening.
        val bg = when {
            listening -> SdColor.brand
            thinking -> SdColor.fillStrong
            phase == Phase.Speaking -> SdColor.brandSoft
            else -> SdColor.brand
        }
        // Scale comes before the clip, so the whole circle grows; clickable comes after the clip,
        // so its ripple stays inside the circle.
        Box(
            modifier = Modifier
                .size(64.dp)
                .scale(scale)
                .clip(CircleShape)
                .background(bg)
                .clickable(
                    onClick = if (listening) onFinish else onMicTap,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The tint is brand on the pale Speaking background and white on the stronger
            // backgrounds, keeping the icon visible.
            Icon(
                // 听时是 ✓（点一下=说完了发出去），其余时是麦克风
                imageVector = if (listening) SdGlyph.check else SdGlyph.mic,
                contentDescription = if (listening) "说完了" else "开始说话",
                modifier = Modifier.size(26.dp),
                tint = if (phase == Phase.Speaking) SdColor.brand else Color.White,
            )
        }
        Spacer(Modifier.height(SdSpace.sm))
        Text(
            text = "说完自动接下一句 · 点一下 ✓ 也能结束",
            color = SdColor.inkDisabled,
            style = SdText.micro,
        )
    }
}
