/*
 * Restarts voice capture for another attempt. It resets the listening and hint state, sets
 * recording, and starts the recorder with a callback that forwards each captured byte array, with
 * the same shared state, to onAudioChunk. The Boolean returned by start decides whether the screen
 * enters listening or clears recording again.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import cn.brilarel.sd.data.BargeInWatcher
import cn.brilarel.sd.data.PcmPlayer
import cn.brilarel.sd.data.VoiceRecorder
import cn.brilarel.sd.data.VoiceTurn

import kotlinx.coroutines.CoroutineScope

import kotlin.jvm.internal.Ref

// Starts listening again; recorded audio is handed to onAudioChunk.
internal fun onRetry(
    onDone: () -> Unit,
    phase: MutableState<Phase>,
    level: MutableState<Float>,
    endingByUser: MutableState<Boolean>,
    recorder: VoiceRecorder,
    scope: CoroutineScope,
    list: SnapshotStateList<ChatMsg>,
    hint: MutableState<String>,
    errText: MutableState<String>,
    turn: VoiceTurn,
    recording: MutableState<Boolean>,
    listening: MutableState<Boolean>,
    player: PcmPlayer,
    watcher: BargeInWatcher,
    speaking: MutableState<Boolean>,
    pending: Ref.ObjectRef<java.lang.Runnable?>,
    busy: MutableState<Boolean>,
    retries: Int,
) {
    // listening is cleared before starting, so it only becomes true after the recorder reports a
    // successful start.
    listening.value = false
    hint.value = ""
    recording.value = true
    val w = recorder.start { bytes ->
        onAudioChunk(
            recorder, scope, list, phase, level, endingByUser, turn,
            hint, errText, recording, onDone, player, watcher,
            listening, pending, speaking, busy, bytes,
        )
    }
    if (w) {
        listening.value = true
        hint.value = ""
    } else {
        // On a failed start, recording is reset, listening stays false and phase is unchanged.
        recording.value = false
    }
}
