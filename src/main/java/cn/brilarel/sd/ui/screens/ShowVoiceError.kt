/*
 * Shows a voice error by storing msg in errText, resetting phase to Idle, clearing the hint and
 * zeroing the level meter.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.runtime.MutableState

internal fun showVoiceError(
    msg: String,
    errText: MutableState<String?>,
    phase: MutableState<Phase>,
    hint: MutableState<String>,
    level: MutableState<Float>,
) {
    errText.value = msg
    phase.value = Phase.Idle
    hint.value = ""
    level.value = 0f
}
