/*
 * Holds the chat screen's starter cards and limits, plus helpers that pin a lazy list to the
 * bottom edge of its last item. snapToBottom asks gapToBottom for the distance. If the item is
 * visible, it scrolls by that distance directly. Otherwise it jumps with scrollToItem, measures
 * again and scrolls away the remainder.
 */
package cn.brilarel.sd.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.data.BargeInWatcher
import cn.brilarel.sd.data.PcmPlayer
import cn.brilarel.sd.data.UserPrefs
import cn.brilarel.sd.data.VoiceAsr
import cn.brilarel.sd.data.VoiceEvent
import cn.brilarel.sd.data.VoiceRecorder
import cn.brilarel.sd.data.VoiceTurn
import cn.brilarel.sd.ui.components.SdChip
import cn.brilarel.sd.ui.components.SdTopBar
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSize
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val BAR_COUNT = 9

private const val MAX_DRAFT = 500

private val STARTERS = listOf(
    Starter(SdGlyph.boxes, "你们能做什么", "产品与能力范围", "介绍一下示例科技都有哪些产品"),
    Starter(SdGlyph.creditCard, "怎么收费", "价格与充值", "文生图一次多少钱，怎么充值"),
    Starter(SdGlyph.fileText, "怎么办事", "下单与开票", "我想开发票，需要走什么流程"),
    Starter(SdGlyph.sparkles, "随便聊聊", "它也能陪你说说话", "给我讲一个技术圈的冷笑话")
)

private suspend fun LazyListState.snapToBottom(lastIndex: Int) {
    val gap = gapToBottom(lastIndex)
    if (gap != null) {
        // A gap of one pixel or less is ignored, which avoids scrolling over rounding noise.
        if (abs(gap) > 1) scrollBy(-gap.toFloat())
        return
    }
    scrollToItem(lastIndex)
    // scrollToItem 之后再量一次：残差用 scrollBy 补齐，确保落到真底。
    val settle = gapToBottom(lastIndex)
    if (settle != null && abs(settle) > 1) scrollBy(-settle.toFloat())
}

// 指定项底边到视口可视底部的距离；该项不可见时为 null。
private fun LazyListState.gapToBottom(lastIndex: Int): Int? {
    val li = layoutInfo
    val item = li.visibleItemsInfo.find { it.index == lastIndex } ?: return null
    // For example, with a viewport end of 1000, no padding, an offset of 900 and a size of 150,
    // the gap is -50, so the caller calls scrollBy(50).
    return li.viewportEndOffset - li.afterContentPadding - (item.offset + item.size)
}

/*
 * Runs a chat screen where the user either types or speaks a prompt and an assistant reply grows
 * into the last message. A typed prompt goes through sendText and a spoken one through startVoice.
 * Both run a VoiceTurn whose events drive the shared phase, the reply text, the level bars and the
 * audio player. Once audio starts playing, a BargeInWatcher is armed, and its handler
 * can cut the reply short and, in hands-free mode, start listening again. The state is held in
 * remembered Compose values, and the disposal effect and stopAll keep the recorder, player, turns
 * and watcher released together.
 */


/** Chat screen: text and voice turns, then the top bar, the welcome pane or the message list, and the composer. */
@Composable
fun AiChatScreen(onLogin: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val kb = LocalSoftwareKeyboardController.current
    val focusMgr = LocalFocusManager.current

    val messages = remember { mutableStateListOf<ChatMsg>() }
    val phase = remember { mutableStateOf(Phase.Idle) }
    val handsfree = remember { mutableStateOf(false) }
    val deep = remember { mutableStateOf(false) }
    val input = remember { mutableStateOf("") }
    val hint = remember { mutableStateOf("") }
    val level = remember { mutableStateOf(0f) }
    val bars = remember { mutableStateOf(List(BAR_COUNT) { 0f }) }
    val errText = remember { mutableStateOf<String?>(null) }
    val endingByUser = remember { mutableStateOf(false) }

    // Seconds spent thinking, counted while the phase stays Thinking
    var thinkSec by remember { mutableStateOf(0) }
    // The effect is keyed on phase, so every phase change cancels this loop. Entering Thinking
    // resets the count to 0 and then adds one each second until the phase moves on.
    LaunchedEffect(phase.value) {
        if (phase.value != Phase.Thinking) return@LaunchedEffect
        thinkSec = 0
        while (true) {
            delay(1000)
            thinkSec++
        }
    }

    // Seconds spent recording, counted while the phase stays Listening
    var recSec by remember { mutableStateOf(0) }
    // This works the same way as the thinking timer but for Listening. Composer shows only one of
    // the two counts, chosen by phase.
    LaunchedEffect(phase.value) {
        if (phase.value != Phase.Listening) return@LaunchedEffect
        recSec = 0
        while (true) {
            delay(1000)
            recSec++
        }
    }

    val recorder = remember { VoiceRecorder() }
    val player = remember { PcmPlayer() }
    val turn = remember { VoiceTurn() }
    val asrTurn = remember { VoiceAsr() }
    val barge = remember { BargeInWatcher() }
    val bargeOn = remember { mutableStateOf(false) }

    val listState = rememberLazyListState()
    // The last message's text length plus thinking length changes as a reply streams in, which
    // re-runs the scroll effect below. For example, 10 + 5 = 15, and appending 3 characters gives
    // 18.
    val tailLen = messages.lastOrNull()?.let { it.text.length + it.thinking.length } ?: 0
    var seenCount by remember { mutableStateOf(0) }
    LaunchedEffect(messages.size, tailLen) {
        // A change in list size means a message was added. Otherwise the last message only grew.
        val isNew = messages.size != seenCount
        seenCount = messages.size
        if (messages.isEmpty()) return@LaunchedEffect
        // With 6 messages, lastIndex is 5. The list follows only if item 4 or 5 is visible, or if
        // nothing is laid out yet (-1). If the last visible item is 3, the list stays where the
        // user left it.
        val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
        // The user scrolled away from the bottom: keep the position
        if (lastVisible >= 0 && lastVisible < messages.lastIndex - 1) return@LaunchedEffect
        if (isNew) {
            listState.animateScrollToItem(messages.lastIndex)
        } else {
            listState.snapToBottom(messages.lastIndex)
        }
    }

    // Leaving the composition releases every audio resource, whatever phase the screen is in.
    DisposableEffect(Unit) {
        onDispose {
            turn.cancel()
            asrTurn.cancel()
            recorder.stop()
            player.release()
            barge.stop()
        }
    }

    // The watcher's audio callbacks hand their seed to whatever this holds. It is assigned its
    // real handler here, and handleBargeIn may call startVoice again.
    val bargeSink = remember { mutableStateOf<(ByteArray) -> Unit>({}) }
    bargeSink.value = { pcm ->
        handleBargeIn(barge, player, turn, messages, phase, bargeOn, hint, level, bars, handsfree, onLogin, errText, endingByUser, recorder, scope, deep, bargeSink, pcm)
    }

    // If permission is denied, an error line is shown instead of starting the recorder.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startVoice(onLogin, errText, endingByUser, hint, recorder, scope, messages, phase, level, turn, deep, handsfree, player, barge, bargeOn, bargeSink, bars)
        else errText.value = "没有麦克风权限，说不了话。可以在系统设置里打开。"
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(SdColor.bg)
            .statusBarsPadding(),
    ) {
        // The action does nothing on an empty chat. Otherwise it stops all audio and clears the
        // list, which brings back the welcome pane.
        SdTopBar(
            "探知",
            action = if (messages.isEmpty()) null else "新对话",
            onAction = {
                if (messages.isNotEmpty()) {
                    stopAll(turn, asrTurn, recorder, player, barge, messages, bargeOn, phase, hint, level, bars)
                    messages.clear()
                    errText.value = null
                }
            },
        )

        Box(Modifier.weight(1f)) {
            if (messages.isEmpty()) {
                // A prompt picked on the welcome pane goes through the same sendText path as typed
                // input.
                WelcomePane(phase.value) { sendText(it, phase, messages, errText, input, hint, deep, bargeOn, turn, player, barge, bargeSink, scope, onLogin) }
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(SdSpace.page, SdSpace.lg, SdSpace.page, SdSpace.lg),
                    verticalArrangement = Arrangement.spacedBy(SdSpace.md),
                ) {
                    itemsIndexed(messages) { _, item ->
                        Bubble(item)
                    }
                }
            }
        }

        // The error is cleared by the next send, the next voice start or a new chat.
        errText.value?.let { Text(it, modifier = Modifier.fillMaxWidth().padding(horizontal = SdSpace.page, vertical = SdSpace.xs), color = SdColor.danger, fontSize = 12.sp, textAlign = TextAlign.Center) }

        Composer(
            deep.value,
            { deep.value = it },
            handsfree.value,
            { on ->
                // stopAll runs first, so switching the mode never leaves an earlier turn or
                // recorder running. Only turning it on starts listening or asks for permission.
                onHandsfreeToggled(on, turn, asrTurn, recorder, player, barge, messages, bargeOn, phase, hint, level, bars, handsfree, context, permLauncher, onLogin, errText, endingByUser, scope, deep, bargeSink)
            },
            phase.value,
            hint.value,
            level.value,
            bars.value,
            if (phase.value == Phase.Thinking) thinkSec else recSec,
            input.value,
            { if (it.length <= MAX_DRAFT) input.value = it },
            { onMicTap(kb, focusMgr, asrTurn, phase, context, permLauncher, onLogin, errText, endingByUser, hint, recorder, scope, messages, level, turn, deep, handsfree, player, barge, bargeOn, bargeSink, bars) },
            { onFinishTap(recorder, phase, endingByUser) },
            { sendText(input.value, phase, messages, errText, input, hint, deep, bargeOn, turn, player, barge, bargeSink, scope, onLogin) },
            { stopAll(turn, asrTurn, recorder, player, barge, messages, bargeOn, phase, hint, level, bars) },
        )
    }
}

/*
 * Runs the voice loop of the AI chat screen: startVoice checks login, builds a retry closure and a
 * PCM handler, then arm stops barge-in listening, resets the level meter and starts the recorder.
 * Finished recordings go to the handler from voicePcmHandler, and consume folds each streamed
 * VoiceEvent into the message list and the phase and status states. These functions keep no state
 * of their own; everything lives in the MutableState objects, the SnapshotStateList and the holder
 * passed in, so every call must receive the same instances. Barge-in listening starts with the
 * first audio chunk of a reply and stops on completion, failure or re-arming.
 */


/** 已完成（非 pending）的消息转成 (role, text) 历史 */
private fun historyPairs(messages: SnapshotStateList<ChatMsg>): List<Pair<String, String>> =
    messages.filter { !it.pending }.map { it.role to it.text }

/** 在主线程执行 [block] */
internal fun post(scope: CoroutineScope, block: () -> Unit) {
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
internal fun consume(
    messages: SnapshotStateList<ChatMsg>,
    player: PcmPlayer,
    barge: BargeInWatcher,
    scope: CoroutineScope,
    phase: MutableState<Phase>,
    status: MutableState<String>,
    bargeOn: MutableState<Boolean>,
    bargeSink: MutableState<(ByteArray) -> Unit>,
    error: MutableState<String?>,
    ev: VoiceEvent,
    acceptHeard: Boolean,
    onDone: () -> Unit,
) {
    // A turn's events count only while it thinks or speaks: those still on their way to the main
    // thread when a stop or a barge-in changed the phase are dropped.
    if (phase.value != Phase.Thinking && phase.value != Phase.Speaking) return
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
                messages[messages.lastIndex] = last.copy(tool = ev.label)
            } else {
                messages += ChatMsg("assistant", "", pending = true, tool = ev.label)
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
                // main thread and handed to whatever bargeSink holds at that moment.
                barge.start { seed -> post(scope) { bargeSink.value(seed) } }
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
    watcher: BargeInWatcher,
    recorder: VoiceRecorder,
    bargeOn: MutableState<Boolean>,
    phase: MutableState<Phase>,
    level: MutableState<Float>,
    levels: MutableState<List<Float>>,
    scope: CoroutineScope,
    endingByUser: MutableState<Boolean>,
    status: MutableState<String>,
    error: MutableState<String?>,
    attempt: Int,
    retryMessage: String,
    retryHandler: (Int) -> Unit,
    prerollPcm: ByteArray? = null,
    pcmHandler: (ByteArray) -> Unit,
) {
    // The watcher is stopped before recording starts so both never listen at the same time.
    watcher.stop()
    bargeOn.value = false
    phase.value = Phase.Listening
    level.value = 0f
    // The meter holds nine bars; each reading drops the oldest and appends the newest, keeping the
    // size at nine.
    levels.value = List(BAR_COUNT) { 0f }
    recorder.start(
        { f ->
            post(scope) {
                level.value = f
                levels.value = levels.value.drop(1) + f
            }
        },
        { pcm ->
            if (pcm.isEmpty()) {
                // 空录音：提示重说并重新开麦
                scope.launch(Dispatchers.Main) {
                    // An empty recording shows the retry message and re-enters startVoice through
                    // the retry handler with attempt plus one, at most twice; one the user ended
                    // with ✓ goes back to Idle.
                    retryListening(attempt, retryMessage, retryHandler, phase, level, endingByUser, status)
                }
            } else {
                // Non-empty audio is passed on directly in the recorder's callback, not posted to
                // the main thread.
                endingByUser.value = false
                pcmHandler(pcm)
            }
        },
        { msg ->
            scope.launch(Dispatchers.Main) {
                // Recorder errors end listening and surface through error.
                showVoiceError(msg, error, phase, status, level)
            }
        },
        prerollPcm,
    )
}

/** 点「说」：未登录跳登录；否则清掉错误并开麦 */
internal fun startVoice(
    onLoginRequired: () -> Unit,
    error: MutableState<String?>,
    endingByUser: MutableState<Boolean>,
    status: MutableState<String>,
    recorder: VoiceRecorder,
    scope: CoroutineScope,
    messages: SnapshotStateList<ChatMsg>,
    phase: MutableState<Phase>,
    level: MutableState<Float>,
    turn: VoiceTurn,
    deep: MutableState<Boolean>,
    handsfree: MutableState<Boolean>,
    player: PcmPlayer,
    watcher: BargeInWatcher,
    bargeOn: MutableState<Boolean>,
    bargeSink: MutableState<(ByteArray) -> Unit>,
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
    endingByUser.value = false
    status.value = "说完点右边 ✓"

    val retryMessage = "没听清，再说一次"

    // Retries run the whole of startVoice again, login check included, with the same state objects
    // but no preroll audio.
    val retryHandler: (Int) -> Unit = { nextAttempt ->
        startVoice(
            onLoginRequired, error, endingByUser, status, recorder, scope, messages, phase, level, turn,
            deep, handsfree, player, watcher, bargeOn, bargeSink, levels, nextAttempt,
        )
    }

    val pcmHandler: (ByteArray) -> Unit = voicePcmHandler(
        recorder = recorder,
        scope = scope,
        messages = messages,
        phase = phase,
        status = status,
        level = level,
        turn = turn,
        deep = deep,
        handsfree = handsfree,
        error = error,
        onLoginRequired = onLoginRequired,
        player = player,
        watcher = watcher,
        bargeOn = bargeOn,
        bargeSink = bargeSink,
        endingByUser = endingByUser,
        levels = levels,
    )

    // prerollPcm reaches recorder.start as its last argument; it is non-null only when a caller
    // supplies it.
    arm(watcher, recorder, bargeOn, phase, level, levels, scope, endingByUser, status, error, attempt, retryMessage, retryHandler, prerollPcm, pcmHandler)
}

/**
 * 说完一句：在录音线程拿到非空 PCM，回主线程进入思考，转成 WAV，连同本机历史交给 runVoiceTurn。
 */
private fun voicePcmHandler(
    recorder: VoiceRecorder,
    scope: CoroutineScope,
    messages: SnapshotStateList<ChatMsg>,
    phase: MutableState<Phase>,
    status: MutableState<String>,
    level: MutableState<Float>,
    turn: VoiceTurn,
    deep: MutableState<Boolean>,
    handsfree: MutableState<Boolean>,
    error: MutableState<String?>,
    onLoginRequired: () -> Unit,
    player: PcmPlayer,
    watcher: BargeInWatcher,
    bargeOn: MutableState<Boolean>,
    bargeSink: MutableState<(ByteArray) -> Unit>,
    endingByUser: MutableState<Boolean>,
    levels: MutableState<List<Float>>,
): (ByteArray) -> Unit = { pcm ->
    post(scope) {
        markThinking(phase, status, level)
        val wav = recorder.toWav(pcm)
        val history = historyPairs(messages)
        scope.launch {
            runVoiceTurn(
                turn, wav, history, deep, handsfree, error, onLoginRequired, messages, player, watcher, scope,
                phase, status, bargeOn, bargeSink, endingByUser, recorder, level, levels,
            )
        }
    }
}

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
    errText: MutableState<String?>,
    finishing: MutableState<Boolean>,
    recorder: VoiceRecorder,
    scope: CoroutineScope,
    deep: MutableState<Boolean>,
    onBargeIn: MutableState<(ByteArray) -> Unit>,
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
    setText(hint, ""); setLevel(level, 0f); setLevels(levels, List(BAR_COUNT) { 0f })
    // With keep-listening on, the captured pcm is handed over as `prerollPcm`, so the speech that
    // caused the interruption is carried into the next listening session.
    if (isKeepListening(keepListening)) {
        startVoice(onNoLogin, errText, finishing, hint, recorder, scope, messages, phase, level, turn, deep, keepListening, player, watcher, bargeOn, onBargeIn, levels, prerollPcm = pcm)
    } else {
        setPhase(phase, Phase.Idle)
    }
}

/**
 * Sends a typed question. It trims the text, ignores blank input, requires login, then appends the
 * user message and runs a turn. For example, "  hi " is sent as "hi", and "   " returns before any
 * state changes, as does a send outside Idle.
 */
private fun sendText(
    text: String,
    phase: MutableState<Phase>,
    messages: SnapshotStateList<ChatMsg>,
    errText: MutableState<String?>,
    draft: MutableState<String>,
    hint: MutableState<String>,
    deep: MutableState<Boolean>,
    bargeOn: MutableState<Boolean>,
    turn: VoiceTurn,
    player: PcmPlayer,
    watcher: BargeInWatcher,
    onBargeIn: MutableState<(ByteArray) -> Unit>,
    scope: CoroutineScope,
    onNoLogin: () -> Unit
) {
    val t = text.trim()
    if (t.isEmpty() || readPhase(phase) != Phase.Idle) return
    if (!Auth.isLoggedIn()) {
        // 尚未登录
        onNoLogin()
        return
    }
    // 新提问前先停掉正在播的回复与打断监听
    player.stopNow(); watcher.stop(); setBargeOn(bargeOn, false); setErrorText(errText, null)
    messages.add(ChatMsg("user", t))
    setDraft(draft, "")
    setPhase(phase, Phase.Thinking); setText(hint, "")
    // `dropLast(1)` removes the message just added, so `history` holds only earlier exchanges. The
    // new question goes to the turn separately as `text`.
    val history = historyPairs(messages).dropLast(1)
    // The turn is started on the Main dispatcher. Its callbacks are still posted back through
    // `post` before any screen state is touched.
    scope.launch(Dispatchers.Main) {
        turn.run(
            text = t,
            deep = isDeepThink(deep),
            voice = UserPrefs.voice,
            history = history,
        ) { ev ->
            post(scope) {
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
    setPhase(phase, Phase.Idle); setText(hint, ""); setLevel(level, 0f); setLevels(levels, List(BAR_COUNT) { 0f })
}

/** 录音权限申请：已有录音权限则直接开始录音，否则先申请。 */
private fun askMicPermission(
    context: Context,
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onNoLogin: () -> Unit,
    errText: MutableState<String?>,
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
    onBargeIn: MutableState<(ByteArray) -> Unit>,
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
    errText: MutableState<String?>,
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
    onBargeIn: MutableState<(ByteArray) -> Unit>,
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
private fun onHandsfreeToggled(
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
    errText: MutableState<String?>,
    finishing: MutableState<Boolean>,
    scope: CoroutineScope,
    deep: MutableState<Boolean>,
    onBargeIn: MutableState<(ByteArray) -> Unit>,
) {
    // The reset runs whether the switch is turned on or off, so nothing from the previous mode
    // keeps running.
    stopAll(turn, asr, recorder, player, watcher, messages, bargeOn, phase, hint, level, levels)
    // `enabled` is stored into `keepListening` before the mic is requested, so a voice session
    // started in the next line already sees the new mode.
    setKeepListening(keepListening, enabled)
    if (enabled) askMicPermission(context, permLauncher, onNoLogin, errText, finishing, hint, recorder, scope, messages, phase, level, turn, deep, keepListening, player, watcher, bargeOn, onBargeIn, levels)
}

// 上面各函数读写界面状态用的小工具
private fun readPhase(phase: MutableState<Phase>) = phase.value
private fun setPhase(phase: MutableState<Phase>, v: Phase) { phase.value = v }
private fun setText(s: MutableState<String>, v: String) { s.value = v }
private fun setLevel(level: MutableState<Float>, v: Float) { level.value = v }
private fun setLevels(levels: MutableState<List<Float>>, v: List<Float>) { levels.value = v }
private fun setBargeOn(bargeOn: MutableState<Boolean>, v: Boolean) { bargeOn.value = v }
private fun isKeepListening(keepListening: MutableState<Boolean>) = keepListening.value
private fun setErrorText(errText: MutableState<String?>, v: String?) { errText.value = v }
private fun setDraft(draft: MutableState<String>, v: String) { draft.value = v }
private fun isDeepThink(deep: MutableState<Boolean>) = deep.value
private fun setFinishing(finishing: MutableState<Boolean>, v: Boolean) { finishing.value = v }
private fun setKeepListening(keepListening: MutableState<Boolean>, v: Boolean) { keepListening.value = v }

/*
 * Draws the chat screen's welcome pane: a brand icon tile, a greeting, a hint line chosen by the
 * current Phase, and a two-column grid of starter prompts. Tapping a starter passes its ask text
 * to onPick, so the caller decides what happens next. The pane holds no state and redraws from
 * phase alone.
 */


@Composable
private fun WelcomePane(phase: Phase, onPick: (String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = SdSpace.page),
    ) {
        Spacer(Modifier.height(SdSpace.huge))
        // The same rounded shape is used for clip and border, so the 1 dp outline follows the
        // corners; clip runs before background, so the surface fill is rounded too.
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(SdRadius.icon))
                .background(SdColor.surface)
                .border(1.dp, SdColor.line, RoundedCornerShape(SdRadius.icon)),
            contentAlignment = Alignment.Center,
        ) {
            // contentDescription is null, so accessibility services skip the icon, and the
            // greeting text carries the meaning.
            Icon(
                imageVector = SdGlyph.sparkles,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = SdColor.brand,
            )
        }
        Spacer(Modifier.height(SdSpace.lg))
        Text("你好，我是探知", color = SdColor.ink, style = SdText.pageTitle)
        Spacer(Modifier.height(6.dp))
        // Only Phase.Idle shows the longer hint about tapping the microphone; every other phase
        // shows the short listening line.
        Text(
            if (phase == Phase.Idle) "产品、价格、办事流程都能问。点麦克风直接说，说完它就答。"
            else "我在听，你直接说就行。",
            color = SdColor.inkTertiary,
            style = SdText.rowSub,
        )
        Spacer(Modifier.height(SdSpace.xxl))
        Text("试试这样问", color = SdColor.ink, style = SdText.sectionTitle)
        Spacer(Modifier.height(SdSpace.md))
        // Starters two per row; a lone last starter keeps half the width.
        for (row in STARTERS.chunked(2)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(SdSpace.md),
            ) {
                for (starter in row) {
                    // Each card takes weight 1f, so the two cards in a row split the width left
                    // after the md gap.
                    StarterCard(starter, Modifier.weight(1f)) { onPick(starter.ask) }
                }
                // For example, five starters chunk into rows of 2, 2 and 1, and only the third row
                // gets this filler.
                if (row.size == 1) {
                    Spacer(Modifier.weight(1f))
                }
            }
            // The gap follows every row, including the last, so the grid ends with md space below
            // it.
            Spacer(Modifier.height(SdSpace.md))
        }
    }
}

/*
 * Renders a Starter as a rounded, bordered, clickable column, using the shared theme tokens for
 * colour, spacing, corner radius and text styles.
 */


// Draws one tappable card with an icon, a title and a subtitle.
@Composable
private fun StarterCard(
    starter: Starter,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // One shape serves both the clip and the border, so the background, the tap ripple and the
    // outline share the same corners.
    val shape = RoundedCornerShape(SdRadius.sm)
    // Modifier order matters: clip comes before background so the fill is rounded, and clickable
    // comes before padding so the padded area also responds to taps.
    Column(
        modifier = modifier
            .clip(shape)
            .background(SdColor.surface)
            .border(1.dp, SdColor.line, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = SdSpace.md, vertical = SdSpace.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A null description leaves the icon to accessibility services as decoration, so the title
        // text carries the meaning.
        Icon(
            starter.icon,
            contentDescription = null,
            tint = SdColor.ink,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.height(SdSpace.sm))
        Text(starter.title, color = SdColor.ink, style = SdText.rowTitle)
        // This gap is smaller than the one above the title, which keeps the title and subtitle
        // visually grouped.
        Spacer(Modifier.height(3.dp))
        Text(starter.sub, color = SdColor.inkTertiary, style = SdText.micro)
    }
}

/*
 * Renders one chat message as a bubble: user messages sit right-aligned on the brand colour, and
 * every other role sits left-aligned on a bordered surface with a sparkle avatar. A non-user
 * message may also show a thinking block above the bubble. The body text depends on the message's
 * pending, text, tool and thinking fields, so a streaming reply shows a status line until its text
 * arrives and a fixed fallback if it ends blank.
 */


// Chat bubble for one message, with its optional thinking block, assistant icon, text and tool line.
@Composable
private fun Bubble(m: ChatMsg) {
    // Any role other than "user" is drawn as the assistant side, so unknown roles also get the
    // icon and left alignment.
    val me = m.role == "user"
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        if (!me && m.thinking.isNotBlank()) {
            // The second argument is true only while the reply is pending and no text has arrived
            // yet; the 36dp start padding moves the block to the right of the 28dp avatar.
            ThinkBlock(m.thinking, m.pending && m.text.isEmpty(),
                Modifier.padding(start = 36.dp))
            Spacer(Modifier.height(SdSpace.sm))
        }
        Row(Modifier.fillMaxWidth(),
            horizontalArrangement = if (me) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            if (!me) {
                Box(
                    Modifier.padding(top = 2.dp, end = SdSpace.sm)
                        .size(28.dp).clip(RoundedCornerShape(SdRadius.icon)).background(SdColor.brandSoft),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(SdGlyph.sparkles, null, tint = SdColor.brand, modifier = Modifier.size(15.dp))
                }
            }
            // The 3dp corner is the bottom corner on the sender's side (bottom-end for the user,
            // bottom-start otherwise), and the other three corners use SdRadius.sm.
            val shape: Shape = RoundedCornerShape(
                topStart = SdRadius.sm,
                topEnd = SdRadius.sm,
                bottomEnd = if (me) 3.dp else SdRadius.sm,
                bottomStart = if (me) SdRadius.sm else 3.dp
            )
            Box(
                Modifier
                    .widthIn(max = 268.dp)
                    .clip(shape)
                    .background(if (me) SdColor.brand else SdColor.surface)
                    .then(if (me) Modifier else Modifier.border(1.dp, SdColor.line, shape))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column {
                    // For example, pending with empty text and tool "search" shows "search".
                    // Pending with no tool but some thinking shows the first placeholder, and with
                    // neither it shows the second. Pending text of only spaces is not empty, so it
                    // falls to the blank fallback.
                    val body = when {
                        m.pending && m.text.isEmpty() ->
                            if (m.tool.isNotEmpty()) m.tool
                            else if (m.thinking.isNotEmpty()) "正在整理…"
                            else "正在想…"
                        m.text.isBlank() -> "这次没答上来，再问一次试试。"
                        else -> m.text
                    }
                    Text(body, color = if (me) SdColor.inkOnBrand else SdColor.ink, style = SdText.body)
                    // The tool line appears under the text only once text has started, because
                    // before that the tool name is already the body.
                    if (m.pending && m.tool.isNotEmpty() && m.text.isNotEmpty()) {
                        Spacer(Modifier.height(5.dp))
                        Text(m.tool, color = SdColor.inkTertiary, style = SdText.micro)
                    }
                }
            }
        }
    }
}

/*
 * Builds the bottom composer of the chat screen: a hairline divider, a row with two toggle chips
 * and a status label, and then either a hands-free voice bar or a text and voice input row. All
 * state comes from the caller. The composable only reads the flags, phase, levels and draft, and
 * reports changes through callbacks, so chips and text update only when the caller passes the new
 * values back in.
 */


@Composable
private fun Composer(
    deep: Boolean, onDeepChange: (Boolean) -> Unit,
    handsfree: Boolean, onHandsfree: (Boolean) -> Unit,
    phase: Phase, hint: String, level: Float, bars: List<Float>, sec: Int,
    draft: String, onDraftChange: (String) -> Unit,
    onMicTap: () -> Unit, onFinish: () -> Unit, onSend: () -> Unit, onStop: () -> Unit,
) {
    // imePadding lifts the whole composer, divider included, above the soft keyboard.
    Column(
        Modifier.fillMaxWidth().background(SdColor.surface).imePadding()
    ) {
        Box(Modifier.fillMaxWidth().height(SdSize.hairline).background(SdColor.line))

        // 模式行：深度思考 / 连续对话 + 右侧状态文案
        Row(
            Modifier.fillMaxWidth().padding(start = SdSpace.lg, top = SdSpace.sm, end = SdSpace.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each chip calls its callback with the negated current value and keeps no state of
            // its own.
            SdChip(
                text = "深度思考", selected = deep,
                leadingGlyph = SdGlyph.sparkles,
                onClick = { onDeepChange(!deep) },
            )
            Spacer(Modifier.width(SdSpace.sm))
            SdChip(
                text = "连续对话", selected = handsfree,
                leadingGlyph = SdGlyph.headset,
                onClick = { onHandsfree(!handsfree) },
            )
            // The weighted spacer takes all leftover width, which pushes the status text to the
            // right edge.
            Spacer(Modifier.weight(1f))
            // The first matching branch wins, so Thinking with deep on and sec = 12 shows "深度思考中
            // 12s". When no phase matches, deep alone still shows its hint; otherwise the label is
            // empty.
            val status = when {
                phase == Phase.Transcribing -> "正在转成文字…"
                phase == Phase.Thinking && deep -> "深度思考中 ${sec}s"
                phase == Phase.Thinking -> "正在想 ${sec}s"
                phase == Phase.Speaking && handsfree -> "正在输出 · 直接说话可打断"
                phase == Phase.Speaking -> "正在输出"
                deep -> "先想再说，只出文字"
                else -> ""
            }
            // The label uses the brand colour only while Thinking.
            Text(
                status, style = SdText.micro,
                color = if (phase == Phase.Thinking) SdColor.brand else SdColor.inkTertiary,
            )
        }

        // Only InputRow receives bars, the draft, send and stop, so these have no effect while
        // hands-free is on.
        if (handsfree) {
            HandsfreeBar(phase, hint, level, sec, onMicTap, onFinish)
        } else {
            InputRow(phase, hint, level, bars, sec, draft, onDraftChange, onMicTap, onFinish, onSend, onStop)
        }
    }
}

/*
 * Builds the chat composer row from a mic button, a central input area and a primary action
 * button, all driven by one Phase value and callbacks from the caller. The phase decides what the
 * centre shows: a waveform strip with a hint while listening, a status text while transcribing,
 * and otherwise an editable text field. It also decides which callback the right-hand button
 * fires. InputRow keeps no state of its own, because the draft, bars and hint come from the caller
 * and every tap is reported back through the lambdas. The row therefore changes only when the
 * caller updates phase or draft.
 */


// ──────────────────────────────────────────────────────────────────────────
// Composer / input. The mic button starts dictation; while listening the
// input shows a waveform and the primary button finishes the recording.
// ──────────────────────────────────────────────────────────────────────────

@Composable
private fun InputRow(
    phase: Phase,
    hint: String,
    level: Float,
    bars: List<Float>,
    sec: Int,
    draft: String,
    onDraftChange: (String) -> Unit,
    onMicTap: () -> Unit,
    onFinish: () -> Unit,
    onSend: () -> Unit,
    onStop: () -> Unit,
) {
    // listening, transcribing and busy all compare the same phase, so at most one can be true; any
    // other phase leaves all three false and counts as idle.
    val listening = phase == Phase.Listening
    val transcribing = phase == Phase.Transcribing
    val busy = phase == Phase.Thinking || phase == Phase.Speaking
    // Sending needs non-blank text and an idle phase; a draft of only spaces gives canSend false
    // even when idle.
    val canSend = draft.isNotBlank() && !busy && !listening && !transcribing

    // Bottom alignment keeps the mic and action buttons on the bottom edge while the text field
    // grows toward its five-line limit.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(SdSpace.md, SdSpace.sm, SdSpace.md, SdSpace.md),
        verticalAlignment = Alignment.Bottom,
    ) {
        // ·Mic
        MicButton(phase, level, onMicTap)
        Spacer(Modifier.width(SdSpace.sm))

        // ·Input(+waveform while dictating)
        Box(
            Modifier
                .weight(1f)
                .heightIn(min = 40.dp, max = 120.dp)
                .clip(RoundedCornerShape(SdRadius.btn))
                .background(if (listening) SdColor.brandSoft else SdColor.fill)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The else branch covers both idle and busy phases, so the draft stays on screen and
            // remains editable while thinking or speaking.
            when {
                listening -> RecordingStrip(bars, hint, sec)
                transcribing -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "正在转成文字…",
                        color = SdColor.inkTertiary,
                        fontSize = 14.sp,
                    )
                }
                else -> {
                    // The placeholder sits in the same Box, under the field, and shows only for an
                    // exactly empty draft, so a draft of spaces hides it.
                    if (draft.isEmpty()) {
                        Text("说点什么…", color = SdColor.inkDisabled, style = SdText.body)
                    }
                    BasicTextField(
                        value = draft,
                        onValueChange = onDraftChange,
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = SdColor.ink, fontSize = 14.sp, lineHeight = 21.sp),
                        maxLines = 5,
                        cursorBrush = SolidColor(SdColor.brand),
                    )
                }
            }
        }
        Spacer(Modifier.width(SdSpace.sm))

        // ·Primary button: finish while listening, send when there's text,
        // stop while transcribing/speaking/thinking.
        val (icon, iconTint, bg, enabled, onClick) = when {
            listening -> ActionSpec(SdGlyph.check, Color.White, SdColor.brand, true, onFinish)
            // While transcribing, stop uses a muted fill and grey icon, unlike the brand-coloured
            // stop shown while thinking or speaking.
            transcribing -> ActionSpec(SdGlyph.x, SdColor.inkSecondary, SdColor.fill, true, onStop)
            busy -> ActionSpec(SdGlyph.x, Color.White, SdColor.brand, true, onStop)
            canSend -> ActionSpec(SdGlyph.send, Color.White, SdColor.brand, true, onSend)
            else -> ActionSpec(SdGlyph.send, SdColor.inkDisabled, SdColor.fill, false) {}
        }
        Box(
            Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(SdRadius.btn))
                .background(bg)
                .clickable(enabled = enabled, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                icon,
                contentDescription = when {
                    listening -> "说完了"
                    busy || transcribing -> "停止"
                    else -> "发送"
                },
                modifier = Modifier.size(19.dp),
                tint = iconTint,
            )
        }
    }
}

/*
 * Two private composables draw a voice-input control whose look follows the caller's Phase, audio
 * level and elapsed seconds. MicButton picks its icon, tint and pulse from the phase, and
 * RecordingStrip shows level bars, a hint and a timer. Neither keeps state of its own, so each
 * recomposition simply reflects the values passed in.
 */


@Composable
private fun MicButton(
    phase: Phase,
    level: Float,
    onClick: () -> Unit,
) {
    val recording = phase == Phase.Listening
    val transcribing = phase == Phase.Transcribing
    val busy = phase == Phase.Thinking || phase == Phase.Speaking
    // While Listening the button scales by 1 + 0.08 × level, so a level of 0.5 gives 1.04 (about
    // 41.6dp). In every other phase it stays at 40dp on the neutral fill.
    Box(
        Modifier
            .size(40.dp)
            .scale(if (recording) 1f + 0.08f * level else 1f)
            .clip(RoundedCornerShape(SdRadius.btn))
            .background(if (recording) SdColor.brand else SdColor.fill)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // While Listening the icon and its accessibility description switch to a stop action.
        // Otherwise they show the microphone.
        Icon(
            if (recording) SdGlyph.x else SdGlyph.mic,
            if (recording) "停止录音" else "语音输入",
            Modifier.size(20.dp),
            tint = when {
                // The branches are tried in order. Recording wins, Transcribing dims the icon
                // most, and Thinking or Speaking is dimmed less.
                recording -> Color.White
                transcribing -> SdColor.inkDisabled
                busy -> SdColor.inkTertiary
                else -> SdColor.inkSecondary
            },
        )
    }
}

@Composable
private fun RecordingStrip(
    bars: List<Float>,
    hint: String,
    sec: Int,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Bar height is 4 + 18 × v dp: v = 0 leaves a 4dp stub, 0.5 gives 13dp and 1 gives 22dp.
        // Bars at 0.06 or below are the faded ones.
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each bar grows with its level; quiet bars are drawn faded.
            bars.forEachIndexed { _, v ->
                Box(
                    Modifier
                        .width(3.dp)
                        .height((4 + 18 * v).dp)
                        .clip(RoundedCornerShape(1.5.dp))
                        .background(if (v > 0.06f) SdColor.brand else SdColor.brand.copy(alpha = 0.28f))
                )
            }
        }
        Spacer(Modifier.width(SdSpace.sm))
        // An empty hint falls back to a listening placeholder. The weight pushes the timer to the
        // row's right end.
        Text(
            hint.ifEmpty { "正在听…" },
            Modifier.weight(1f),
            color = SdColor.brand,
            fontSize = 13.sp,
            maxLines = 1,
        )
        // The timer shows minutes and zero-padded seconds, so 75 becomes "1:15" and 5 becomes
        // "0:05".
        Text(
            "%d:%02d".format(sec / 60, sec % 60),
            color = SdColor.inkTertiary,
            fontSize = 12.sp,
        )
    }
}

/*
 * Draws the hands-free voice bar: a status caption picked from the current Phase, a round action
 * button and a fixed hint line. The caller owns phase, hint, level and sec and redraws the bar
 * when they change. The button's tap calls onFinish while listening and onMicTap in every other
 * phase.
 */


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
