/*
 * Runs one voice turn. The recording, the local history, the deep flag and the saved voice go to
 * turn.run. Each event it emits is handed to consume through post on the given scope. The block
 * given to consume calls startVoice again with the same shared state holders, so hands-free mode
 * chains turn after turn.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.brilarel.sd.data.BargeInWatcher
import cn.brilarel.sd.data.PcmPlayer
import cn.brilarel.sd.data.UserPrefs
import cn.brilarel.sd.data.VoiceEvent
import cn.brilarel.sd.data.VoiceRecorder
import cn.brilarel.sd.data.VoiceTurn
import kotlinx.coroutines.CoroutineScope

/**
 * 跑一轮语音：把录音和本机历史交给 VoiceTurn，事件逐个交给 consume 处理；
 * 一轮结束后，连续对话模式下再开一轮。
 */
@Suppress("LongParameterList")
internal suspend fun runVoiceTurn(
    turn: VoiceTurn,
    wav: ByteArray,
    history: List<Pair<String, String>>,
    deep: MutableState<Boolean>,
    handsfree: MutableState<Boolean>,
    errText: MutableState<String?>,
    onLogin: () -> Unit,
    messages: SnapshotStateList<ChatMsg>,
    player: PcmPlayer,
    barge: BargeInWatcher,
    scope: CoroutineScope,
    phase: MutableState<Phase>,
    hint: MutableState<String>,
    bargeOn: MutableState<Boolean>,
    onBargeIn: MutableState<(ByteArray) -> Unit>,
    endingByUser: MutableState<Boolean>,
    recorder: VoiceRecorder,
    level: MutableState<Float>,
    bars: MutableState<List<Float>>
) {
    // handsfree and errText are read when the consume block runs, not when the turn starts, so
    // switching hands-free off mid-turn, or an error recorded during the turn, stops the next
    // turn.
    val onEvent: (VoiceEvent) -> Unit = { event ->
        post(scope) {
            consume(
                messages, player, barge, scope, phase, hint, bargeOn, onBargeIn,
                errText, event, acceptHeard = true
            ) {
                // 连续对话且没有出错 → 再听一轮
                if (handsfree.value && errText.value == null) {
                    // The same recorder, player, barge watcher and state holders are passed on, so
                    // every chained turn drives one shared set of UI state.
                    startVoice(
                        onLogin, errText, endingByUser, hint, recorder, scope,
                        messages, phase, level, turn, deep, handsfree,
                        player, barge, bargeOn, onBargeIn, bars
                    )
                }
            }
        }
    }
    // 第二个参数取默认值
    turn.run(wav, deep = deep.value, voice = UserPrefs.voice, history = history, onEvent = onEvent)
}
