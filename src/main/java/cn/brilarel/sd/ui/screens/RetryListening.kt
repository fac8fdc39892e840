/*
 * Decides what follows a listening attempt with no speech. It either returns to Idle with a hint,
 * or waits briefly and calls restart with an incremented retry count.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

// Handles an empty listening result: gives up after two retries, otherwise restarts listening.
internal suspend fun retryListening(
    retries: Int,
    emptyHint: String,
    restart: (Int) -> Unit,
    phase: MutableState<Phase>,
    level: MutableState<Float>,
    endingByUser: MutableState<Boolean>,
    hint: MutableState<String>,
) {
    // A stale result arriving after the phase has moved on is ignored.
    if (phase.value != Phase.Listening) return
    level.value = 0f
    // A user-ended attempt consumes the endingByUser flag and never retries.
    if (endingByUser.value) {
        endingByUser.value = false
        hint.value = "没听到声音，再说一次"
        phase.value = Phase.Idle
        return
    }
    // Example: calls with retries 0 and 1 restart with 1 and 2; a call with retries 2 stops here.
    if (retries >= 2) {
        hint.value = "没听清，点一下麦克风重新说"
        phase.value = Phase.Idle
        return
    }
    hint.value = emptyHint
    delay(120)
    restart(retries + 1)
}
