/*
 * Takes audio bytes from the recorder callback and plays them through the PcmPlayer. The lambda
 * passed to play tears the turn down: it clears recording and hint, stops the recorder and
 * barge-in watcher, clears speaking and sets phase to Idle.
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

internal fun onAudioChunk(
    recorder: VoiceRecorder,
    scope: CoroutineScope,
    list: SnapshotStateList<ChatMsg>,
    phase: MutableState<Phase>,
    level: MutableState<Float>,
    endingByUser: MutableState<Boolean>,
    turn: VoiceTurn,
    hint: MutableState<String>,
    errText: MutableState<String>,
    recording: MutableState<Boolean>,
    onDone: () -> Unit,
    player: PcmPlayer,
    watcher: BargeInWatcher,
    listening: MutableState<Boolean>,
    pending: Ref.ObjectRef<java.lang.Runnable?>,
    speaking: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    wavBytes: ByteArray,
) {
    listening.value = false
    hint.value = ""
    // These resets run whenever the player invokes this lambda, not when play is called.
    player.play(wavBytes) {
        recording.value = false
        hint.value = ""
        // Each stop is wrapped separately, so a failure in one does not skip the other or the
        // state resets after it.
        runCatching { recorder.stop() }
        runCatching { watcher.stop() }
        speaking.value = false
        phase.value = Phase.Idle
    }
}
