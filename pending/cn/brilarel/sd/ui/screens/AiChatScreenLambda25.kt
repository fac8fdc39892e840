/*
 * Handles the end of a voice recording by marking recording as stopped, halting the recorder and
 * clearing the hint. In mock mode it also returns the phase to Idle; otherwise the phase is left
 * as it was.
 */
package cn.brilarel.sd.ui.screens

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import cn.brilarel.sd.data.BargeInWatcher
import cn.brilarel.sd.data.PcmPlayer
import cn.brilarel.sd.data.VoiceAsr
import cn.brilarel.sd.data.VoiceRecorder
import cn.brilarel.sd.data.VoiceTurn

import kotlinx.coroutines.CoroutineScope

import kotlin.jvm.internal.Ref

internal fun onVoiceFinished(
    turn: VoiceTurn,
    asr: VoiceAsr,
    recorder: VoiceRecorder,
    player: PcmPlayer,
    watcher: BargeInWatcher,
    list: SnapshotStateList<ChatMsg>,
    phase: MutableState<Phase>,
    level: MutableState<Float>,
    endingByUser: MutableState<Boolean>,
    hint: MutableState<String>,
    errText: MutableState<String>,
    recording: MutableState<Boolean>,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    onStart: () -> Unit,
    listening: MutableState<Boolean>,
    speaking: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    pending: Ref.ObjectRef<java.lang.Runnable?>,
    isMock: Boolean,
) {
    recording.value = false
    // runCatching swallows any exception from stop, so a throwing recorder does not prevent the
    // hint and phase updates that follow.
    runCatching { recorder.stop() }
    hint.value = ""
    // Only the mock path touches phase; in the non-mock path phase keeps whatever value it already
    // had.
    if (isMock) {
        phase.value = Phase.Idle
        return
    }
}
