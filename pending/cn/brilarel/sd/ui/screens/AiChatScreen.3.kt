/*
 * Runs the voice loop of the AI chat screen: startVoice checks login, builds a retry closure and a
 * PCM handler, then arm stops barge-in listening, resets the level meter and starts the recorder.
 * Finished recordings go to the handler from voicePcmHandler, and consume folds each streamed
 * VoiceEvent into the message list and the phase and status states. These functions keep no state
 * of their own; everything lives in the MutableState objects, the SnapshotStateList and the Ref
 * passed in, so every call must receive the same instances. Barge-in listening starts with the
 * first audio chunk of a reply and stops on completion, failure or re-arming.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.data.BargeInWatcher
import cn.brilarel.sd.data.PcmPlayer
import cn.brilarel.sd.data.UserPrefs
import cn.brilarel.sd.data.VoiceEvent
import cn.brilarel.sd.data.VoiceRecorder
import cn.brilarel.sd.data.VoiceTurn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 已完成（非 pending）的消息转成 (role, text) 历史 */
private fun historyPairs(messages: SnapshotStateList<ChatMsg>): List<Pair<String, String>> =
    messages.filter { !it.pending }.map { it.role to it.text }

/** 在主线程执行 [block] */
private fun post(scope: CoroutineScope, block: () -> Unit) {
    // Returns at once; recorder and barge-in callbacks use this so Compose state is written on the
    // main thread.
    scope.launch(Dispatchers.Main) {
        block()
    }
}

/**
 * Thinking, Tool and Delta events each extend the last pending assistant message or append a new
 * pending one, so one reply collects into a single bubble; Done and Failed only clear its pending
 * flag.
 */
private fun consume(
    messages: SnapshotStateList<ChatMsg>,
    player: PcmPlayer,
    barge: BargeInWatcher,
    scope: CoroutineScope,
    phase: MutableState<Phase>,
    status: MutableState<String>,
    bargeOn: MutableState<Boolean>,
    bargeSink: Ref.ObjectRef<(ByteArray) -> Unit>,
    error: MutableState<String?>,
    ev: VoiceEvent,
    acceptHeard: Boolean,
    onDone: () -> Unit,
) {
    when (ev) {
        is VoiceEvent.Heard -> {
            // Blank transcripts never become user messages, and acceptHeard lets the caller drop
            // transcripts entirely.
            if (acceptHeard && ev.text.isNotBlank()) {
                messages += ChatMsg("user", ev.text)
            }
        }
        is VoiceEvent.Thinking -> {
            val last = messages.lastOrNull()
            if (last?.role == "assistant" && last.pending) {
                // Thinking text accumulates, so "ab" followed by "c" gives "abc".
                messages[messages.lastIndex] = last.copy(thinking = last.thinking + ev.text)
            } else {
                messages += ChatMsg("assistant", "", pending = true, thinking = ev.text)
            }
            // 模型思考中
            phase.value = Phase.Thinking
            status.value = ""
        }
        is VoiceEvent.Tool -> {
            val last = messages.lastOrNull()
            if (last?.role == "assistant" && last.pending) {
                // The label is replaced, not appended, so only the newest tool label shows, and
                // status mirrors it.
                messages[messages.lastIndex] = last.copy(label = ev.label)
            } else {
                messages += ChatMsg("assistant", "", pending = true, label = ev.label)
            }
            status.value = ev.label
        }
        is VoiceEvent.Delta -> {
            val last = messages.lastOrNull()
            if (last?.role == "assistant" && last.pending) {
                messages[messages.lastIndex] = last.copy(text = last.text + ev.text)
            } else {
                messages += ChatMsg("assistant", ev.text, pending = true)
            }
            // 文字先于语音：文字来了就直接进入回复中。
            phase.value = Phase.Speaking
            status.value = ""
        }
        is VoiceEvent.Audio -> {
            player.write(ev.pcm)
            // Phase and status are reset only on the first chunk after another phase, so later
            // chunks leave status alone.
            if (phase.value != Phase.Speaking) {
                phase.value = Phase.Speaking
                status.value = ""
            }
            if (!bargeOn.value && UserPrefs.bargeIn) {
                bargeOn.value = true
                // Started once per reply, guarded by bargeOn; each detected seed is posted to the
                // main thread and handed to whatever bargeSink.element holds at that moment.
                barge.start { seed -> post(scope) { bargeSink.element(seed) } }
            }
        }
        is VoiceEvent.Done -> {
            val last = messages.lastOrNull()
            if (last?.role == "assistant" && last.pending) {
                messages[messages.lastIndex] = last.copy(pending = false)
            }
            phase.value = Phase.Idle
            status.value = ""
            // 等本地播完缓冲 + 250ms 尾音，仍处于待机才收尾。
            val wait = player.bufferedMs() + 250L
            scope.launch(Dispatchers.Main) {
                delay(wait)
                // If a new turn moved phase off Idle during the wait, wrap-up is skipped so it
                // neither stops that turn's watcher nor calls onDone.
                if (phase.value != Phase.Idle) return@launch
                if (bargeOn.value) {
                    barge.stop()
                    bargeOn.value = false
                }
                onDone()
            }
        }
        is VoiceEvent.Failed -> {
            val last = messages.lastOrNull()
            if (last?.role == "assistant" && last.pending) {
                messages[messages.lastIndex] = last.copy(pending = false)
            }
            // Unlike Done, failure stops barge-in at once without waiting for playback.
            barge.stop()
            bargeOn.value = false
            error.value = ev.message
            phase.value = Phase.Idle
            status.value = ""
        }
    }
}

/** 开麦：停掉插话监听，进入聆听并启动录音 */
private fun arm(
    bargeIn: BargeInWatcher,
    recorder: VoiceRecorder,
    bargeOn: MutableState<Boolean>,
    phase: MutableState<Phase>,
    level: MutableState<Float>,
    levels: MutableState<List<Float>>,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    status: MutableState<String>,
    error: MutableState<String?>,
    attempt: Int,
    retryMessageRef: String,
    retryHandlerRef: (Int) -> Unit,
    prerollRef: ByteArray? = null,
    pcmHandlerRef: (ByteArray) -> Unit,
) {
    // The watcher is stopped before recording starts so both never listen at the same time.
    bargeIn.stop()
    bargeOn.value = false
    phase.value = Phase.Listening
    level.value = 0f
    // The meter holds nine bars; each reading drops the oldest and appends the newest, keeping the
    // size at nine.
    levels.value = List(9) { 0f }
    recorder.start(
        { v ->
            val f = v.toFloat()
            post(scope) {
                level.value = f
                levels.value = levels.value.drop(1) + f
            }
        },
        { pcm ->
            if (pcm.isEmpty()) {
                // 空录音：提示重说并重新开麦
                scope.launch(Dispatchers.Main) {
                    // An empty recording returns to Idle, shows the retry message and re-enters
                    // startVoice through the retry handler with attempt plus one.
                    sending.value = false
                    level.value = 0f
                    phase.value = Phase.Idle
                    status.value = retryMessageRef
                    retryHandlerRef(attempt + 1)
                }
            } else {
                // Non-empty audio is passed on directly in the recorder's callback, not posted to
                // the main thread.
                sending.value = false
                pcmHandlerRef(pcm)
            }
        },
        { msg ->
            scope.launch(Dispatchers.Main) {
                // Recorder errors end listening and surface through error.
                error.value = msg
                phase.value = Phase.Idle
                status.value = ""
                level.value = 0f
            }
        },
        prerollRef,
    )
}

/** 点「说」：未登录跳登录；否则清掉错误并开麦 */
private fun startVoice(
    onLoginRequired: () -> Unit,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
    status: MutableState<String>,
    recorder: VoiceRecorder,
    scope: CoroutineScope,
    messages: SnapshotStateList<ChatMsg>,
    phase: MutableState<Phase>,
    level: MutableState<Float>,
    turn: VoiceTurn,
    voiceActive: MutableState<Boolean>,
    voiceBusy: MutableState<Boolean>,
    player: PcmPlayer,
    bargeIn: BargeInWatcher,
    bargeOn: MutableState<Boolean>,
    bargeSink: Ref.ObjectRef<(ByteArray) -> Unit>,
    levels: MutableState<List<Float>>,
    attempt: Int = 0,
    prerollPcm: ByteArray? = null,
) {
    // 未登录不发起语音，跳登录页。
    if (!Auth.isLoggedIn()) {
        // Returns before touching any state, so error and status keep their previous values.
        onLoginRequired()
        return
    }
    error.value = null
    sending.value = false
    status.value = "说完点右边 ✓"

    val retryMessageRef = "没听清，再说一次"

    // Retries run the whole of startVoice again, login check included, with the same state objects
    // but no preroll audio.
    val retryHandlerRef: (Int) -> Unit = { nextAttempt ->
        startVoice(
            onLoginRequired, error, sending, status, recorder, scope, messages, phase, level, turn,
            voiceActive, voiceBusy, player, bargeIn, bargeOn, bargeSink, levels, nextAttempt,
        )
    }

    val pcmHandlerRef: (ByteArray) -> Unit = voicePcmHandler(
        recorder = recorder,
        scope = scope,
        messages = messages,
        phase = phase,
        status = status,
        level = level,
        turn = turn,
        voiceActive = voiceActive,
        voiceBusy = voiceBusy,
        error = error,
        onLoginRequired = onLoginRequired,
        player = player,
        bargeIn = bargeIn,
        bargeOn = bargeOn,
        bargeSink = bargeSink,
        sending = sending,
        levels = levels,
    )

    // prerollPcm reaches recorder.start as its last argument; it is non-null only when a caller
    // supplies it.
    arm(bargeIn, recorder, bargeOn, phase, level, levels, scope, sending, status, error, attempt, retryMessageRef, retryHandlerRef, prerollPcm, pcmHandlerRef)
}
