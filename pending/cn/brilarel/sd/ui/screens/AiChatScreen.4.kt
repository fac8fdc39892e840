/*
 * Private helpers for a chat screen that move one shared `Phase` through Idle, Listening,
 * Transcribing, Thinking and Speaking in response to mic taps, the finish button, the
 * continuous-listening switch, typed text and barge-in. All state lives in `MutableState` and
 * `SnapshotStateList` objects passed in by the caller, so each helper changes the same screen
 * state instead of returning values. Typed text goes through `sendText`, which launches a turn and
 * applies its events on the main thread through `consume`. Voice goes through `askMicPermission`
 * into `startVoice`. `stopAll` is the common reset path, and `handleBargeIn` either resets or
 * starts listening again with the interrupting audio.
 */
package cn.brilarel.sd.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.core.content.ContextCompat
import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.data.BargeInWatcher
import cn.brilarel.sd.data.PcmPlayer
import cn.brilarel.sd.data.UserPrefs
import cn.brilarel.sd.data.VoiceAsr
import cn.brilarel.sd.data.VoiceRecorder
import cn.brilarel.sd.data.VoiceTurn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 思考或朗读中被打断：停掉当前回复；持续聆听时带着打断时的录音接着聆听，否则回到空闲。 */
private fun handleBargeIn(
    watcher: BargeInWatcher,
    player: PcmPlayer,
    turn: VoiceTurn,
    messages: SnapshotStateList<ChatMsg>,
    phase: MutableState<Phase>,
    bargeOn: MutableState<Boolean>,
    hint: MutableState<String>,
    level: MutableState<Float>,
    levels: MutableState<List<Float>>,
    keepListening: MutableState<Boolean>,
    onNoLogin: () -> Unit,
    errText: MutableState<String>,
    finishing: MutableState<Boolean>,
    recorder: VoiceRecorder,
    scope: CoroutineScope,
    deep: MutableState<Boolean>,
    onBargeIn: Ref.ObjectRef<((ByteArray) -> Unit)?>,
    pcm: ByteArray,
) {
    // Only acts during Thinking or Speaking, so a barge-in that arrives while idle, listening or
    // transcribing changes nothing.
    if (readPhase(phase) != Phase.Speaking && readPhase(phase) != Phase.Thinking) return
    // The watcher is stopped and `bargeOn` cleared before the reply is torn down, then playback
    // and the running turn are cancelled.
    watcher.stop(); setBargeOn(bargeOn, false); player.stopNow(); turn.cancel()
    // An assistant message still marked pending is closed but keeps whatever text it already has,
    // unlike `stopAll`, which puts in a placeholder when the text is blank.
    messages.lastOrNull()?.let { if (it.role == "assistant" && it.pending)
        messages[messages.lastIndex] = it.copy(pending = false) }
    // Resets the level meter to nine zero bars, the same width that `stopAll` uses.
    setText(hint, ""); setLevel(level, 0f); setLevels(levels, List(9) { 0f })
    // With keep-listening on, the captured pcm is handed over as `preRoll`, so the speech that
    // caused the interruption is carried into the next listening session.
    if (isKeepListening(keepListening)) {
        startVoice(onNoLogin, errText, finishing, hint, recorder, scope, messages, phase, level, turn, deep, keepListening, player, watcher, bargeOn, onBargeIn, levels, preRoll = pcm)
    } else {
        setPhase(phase, Phase.Idle)
    }
}

/**
 * Sends a typed question. It trims the text, ignores blank input, requires login, then appends the
 * user message and runs a turn. For example, "  hi " is sent as "hi", and "   " returns before any
 * state changes.
 */
private fun sendText(
    text: String,
    phase: MutableState<Phase>,
    messages: SnapshotStateList<ChatMsg>,
    errText: MutableState<String>,
    partial: MutableState<String>,
    hint: MutableState<String>,
    deep: MutableState<Boolean>,
    bargeOn: MutableState<Boolean>,
    turn: VoiceTurn,
    player: PcmPlayer,
    watcher: BargeInWatcher,
    onBargeIn: Ref.ObjectRef<((ByteArray) -> Unit)?>,
    scope: kotlinx.coroutines.CoroutineScope,
    onNoLogin: () -> Unit
) {
    val t = text.trim()
    if (t.isEmpty()) return
    if (!Auth.isLoggedIn()) {
        // 尚未登录
        onNoLogin()
        return
    }
    // 新提问前先停掉正在播的回复与打断监听
    player.stopNow(); watcher.stop(); setBargeOn(bargeOn, false); setErrorText(errText, null)
    messages.add(ChatMsg("user", t))
    setPartial(partial, "")
    setPhase(phase, Phase.Thinking); setText(hint, "")
    // `dropLast(1)` removes the message just added, so `history` holds only earlier exchanges. The
    // new question goes to the turn separately as `transcript`.
    val history = historyPairs(messages).dropLast(1)
    // The turn is started on the Main dispatcher. Its callbacks are still posted back through
    // `postToMain` before any screen state is touched.
    scope.launch(Dispatchers.Main) {
        turn.run(
            transcript = t,
            deep = isDeepThink(deep),
            voice = UserPrefs.voice,
            history = history,
        ) { ev ->
            postToMain(scope) {
                // Each event is handed to `consume` together with the shared screen state. The
                // trailing block it receives sets the phase back to Idle.
                consume(messages, player, watcher, scope, phase, hint, bargeOn, onBargeIn, errText, ev, false) { setPhase(phase, Phase.Idle) }
            }
        }
    }
}

/** 停止一切：停止 识别/思考/朗读/播报 并还原为空闲。 */
private fun stopAll(
    turn: VoiceTurn,
    asr: VoiceAsr,
    recorder: VoiceRecorder,
    player: PcmPlayer,
    watcher: BargeInWatcher,
    messages: SnapshotStateList<ChatMsg>,
    bargeOn: MutableState<Boolean>,
    phase: MutableState<Phase>,
    hint: MutableState<String>,
    level: MutableState<Float>,
    levels: MutableState<List<Float>>,
) {
    // Every source is stopped regardless of the current phase, so this reset can be called from
    // any state.
    turn.cancel(); asr.cancel(); recorder.stop(); player.stopNow(); watcher.stop(); setBargeOn(bargeOn, false)
    messages.lastOrNull()?.let { if (it.role == "assistant" && it.pending)
        // A pending assistant reply with no text yet gets "已停止。" so the bubble is not left empty.
        // One with partial text keeps that text.
        messages[messages.lastIndex] = it.copy(pending = false, text = it.text.ifBlank { "已停止。" }) }
    setPhase(phase, Phase.Idle); setText(hint, ""); setLevel(level, 0f); setLevels(levels, List(9) { 0f })
}

/** 录音权限申请：已有录音权限则直接开始录音，否则先申请。 */
private fun askMicPermission(
    context: Context,
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onNoLogin: () -> Unit,
    errText: MutableState<String>,
    finishing: MutableState<Boolean>,
    hint: MutableState<String>,
    recorder: VoiceRecorder,
    scope: CoroutineScope,
    messages: SnapshotStateList<ChatMsg>,
    phase: MutableState<Phase>,
    level: MutableState<Float>,
    turn: VoiceTurn,
    deep: MutableState<Boolean>,
    keepListening: MutableState<Boolean>,
    player: PcmPlayer,
    watcher: BargeInWatcher,
    bargeOn: MutableState<Boolean>,
    onBargeIn: Ref.ObjectRef<((ByteArray) -> Unit)?>,
    levels: MutableState<List<Float>>,
) {
    // `RECORD_AUDIO` is checked at call time, and if it is already granted, voice starts at once
    // without a prompt.
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    if (granted) {
        startVoice(onNoLogin, errText, finishing, hint, recorder, scope, messages, phase, level, turn, deep, keepListening, player, watcher, bargeOn, onBargeIn, levels); return
    }
    // Otherwise only the permission dialog is launched here. Starting voice after a grant is left
    // to the launcher's result callback.
    permLauncher.launch(Manifest.permission.RECORD_AUDIO)
}

/** 麦克风键点击分发。 */
private fun onMicTap(
    inputCtl: SoftwareKeyboardController?,
    focus: FocusManager,
    asr: VoiceAsr,
    phase: MutableState<Phase>,
    context: Context,
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onNoLogin: () -> Unit,
    errText: MutableState<String>,
    finishing: MutableState<Boolean>,
    hint: MutableState<String>,
    recorder: VoiceRecorder,
    scope: CoroutineScope,
    messages: SnapshotStateList<ChatMsg>,
    level: MutableState<Float>,
    turn: VoiceTurn,
    deep: MutableState<Boolean>,
    keepListening: MutableState<Boolean>,
    player: PcmPlayer,
    watcher: BargeInWatcher,
    bargeOn: MutableState<Boolean>,
    onBargeIn: Ref.ObjectRef<((ByteArray) -> Unit)?>,
    levels: MutableState<List<Float>>,
) {
    // Each tap acts according to the phase. Listening, Thinking and Speaking all go through
    // `stopAll`, while Transcribing only cancels recognition and sets Idle without touching
    // playback or messages.
    when (readPhase(phase)) {
        // 空闲 → 聆听：先收起键盘，再申请录音
        Phase.Idle -> { inputCtl?.hide(); focus.clearFocus(); askMicPermission(context, permLauncher, onNoLogin, errText, finishing, hint, recorder, scope, messages, phase, level, turn, deep, keepListening, player, watcher, bargeOn, onBargeIn, levels) }
        // 聆听 → 停止（取消识别与采集）
        Phase.Listening -> stopAll(turn, asr, recorder, player, watcher, messages, bargeOn, phase, hint, level, levels)
        // 识别中 → 取消识别，回空闲
        Phase.Transcribing -> { asr.cancel(); setPhase(phase, Phase.Idle) }
        // 回复 / 朗读 → 停止
        Phase.Thinking, Phase.Speaking -> stopAll(turn, asr, recorder, player, watcher, messages, bargeOn, phase, hint, level, levels)
    }
}

/** 聆听中点「完成」：标记 finishing 并结束录音。 */
private fun onFinishTap(recorder: VoiceRecorder, phase: MutableState<Phase>, finishing: MutableState<Boolean>) {
    // Does nothing outside Listening. `finishing` is set before `recorder.finish()`, so it is
    // already true by the time the recording ends.
    if (readPhase(phase) == Phase.Listening) { setFinishing(finishing, true); recorder.finish() }
}

/** 持续聆听开关：切换时停掉当前一切，打开时申请录音权限。 */
private fun onDeepToggled(
    enabled: Boolean,
    turn: VoiceTurn,
    asr: VoiceAsr,
    recorder: VoiceRecorder,
    player: PcmPlayer,
    watcher: BargeInWatcher,
    messages: SnapshotStateList<ChatMsg>,
    bargeOn: MutableState<Boolean>,
    phase: MutableState<Phase>,
    hint: MutableState<String>,
    level: MutableState<Float>,
    levels: MutableState<List<Float>>,
    keepListening: MutableState<Boolean>,
    context: Context,
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onNoLogin: () -> Unit,
    errText: MutableState<String>,
    finishing: MutableState<Boolean>,
    scope: CoroutineScope,
    deep: MutableState<Boolean>,
    onBargeIn: Ref.ObjectRef<((ByteArray) -> Unit)?>,
) {
    // The reset runs whether the switch is turned on or off, so nothing from the previous mode
    // keeps running.
    stopAll(turn, asr, recorder, player, watcher, messages, bargeOn, phase, hint, level, levels)
    // `enabled` is stored into `keepListening` before the mic is requested, so a voice session
    // started in the next line already sees the new mode.
    setKeepListening(keepListening, enabled)
    if (enabled) askMicPermission(context, permLauncher, onNoLogin, errText, finishing, hint, recorder, scope, messages, phase, level, turn, deep, keepListening, player, watcher, bargeOn, onBargeIn, levels)
}
