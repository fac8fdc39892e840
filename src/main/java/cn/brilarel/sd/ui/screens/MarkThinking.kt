/*
 * Switches the screen into the Thinking phase with a fixed waiting hint and a zeroed level meter.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.runtime.MutableState

internal fun markThinking(
    phase: MutableState<Phase>,
    hint: MutableState<String>,
    level: MutableState<Float>,
) {
    phase.value = Phase.Thinking
    hint.value = "正在想…"
    level.value = 0f
}
