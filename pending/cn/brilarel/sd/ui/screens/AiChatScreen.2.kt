/*
 * Runs a chat screen where the user either types or speaks a prompt and an assistant reply grows
 * into the last message. A typed prompt goes through sendText and a spoken one through startVoice.
 * Both hand callbacks to a VoiceTurn that drive the shared phase, the reply text, the spectrum
 * bars and the audio player. Once audio starts playing, a BargeInWatcher is armed, and its handler
 * can cut the reply short and, in hands-free mode, start listening again. The state is held in
 * remembered Compose values, and the disposal effect and stopAll keep the recorder, player, turns
 * and watcher released together.
 */
package cn.brilarel.sd.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import cn.brilarel.sd.data.BargeInWatcher
import cn.brilarel.sd.data.PcmPlayer
import cn.brilarel.sd.data.VoiceAsr
import cn.brilarel.sd.data.VoiceRecorder
import cn.brilarel.sd.data.VoiceTurn
import cn.brilarel.sd.ui.components.SdTopBar
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdSpace
import kotlinx.coroutines.delay

/** Chat screen: text and voice turns, then the top bar, the welcome pane or the message list, and the composer. */
@Composable
fun AiChatScreen(onLogin: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val kb = LocalSoftwareKeyboardController.current
    val focusMgr = LocalFocusManager.current

    val messages = remember { mutableStateListOf<ChatMsg>() }
    var phase by remember { mutableStateOf(Phase.Idle) }
    var handsfree by remember { mutableStateOf(false) }
    var deep by remember { mutableStateOf(false) }
    var input by remember { mutableStateOf("") }
    var hint by remember { mutableStateOf("") }
    var level by remember { mutableStateOf(0f) }
    var bars by remember { mutableStateOf(List(9) { 0f }) }
    var errText by remember { mutableStateOf<String?>(null) }
    var endingByUser by remember { mutableStateOf(false) }

    // Seconds spent thinking, counted while the phase stays Thinking
    var thinkSec by remember { mutableStateOf(0) }
    // The effect is keyed on phase, so every phase change cancels this loop. Entering Thinking
    // resets the count to 0 and then adds one each second until the phase moves on.
    LaunchedEffect(phase) {
        if (phase != Phase.Thinking) return@LaunchedEffect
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
    LaunchedEffect(phase) {
        if (phase != Phase.Listening) return@LaunchedEffect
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
    var bargeOn by remember { mutableStateOf(false) }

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
            player.stop()
            barge.stop()
        }
    }

    // This is declared before sendText and startVoice so their audio callbacks can pass it to
    // barge.watch. It is assigned its real handler further down, after startVoice exists, because
    // that handler calls startVoice.
    var onBargeIn: (ByteArray) -> Unit = {}

    // This resets to Idle and clears the meters. It is used by the new-chat action, the hands-free
    // toggle and the composer's stop control.
    fun stopAll() {
        turn.cancel()
        asrTurn.cancel()
        recorder.stop()
        player.stop()
        barge.stop()
        bargeOn = false
        phase = Phase.Idle
        hint = ""
        level = 0f
        bars = List(9) { 0f }
    }

    // Blank prompts and sends outside Idle are ignored. The empty assistant message is added
    // before the turn starts so that onText has a message to append to, and setting Thinking right
    // away blocks a second send.
    fun sendText(text: String) {
        val prompt = text.trim()
        if (prompt.isEmpty() || phase != Phase.Idle) return
        input = ""
        errText = null
        hint = ""
        messages.add(ChatMsg("user", prompt))
        val reply = ChatMsg("assistant", sending = true)
        messages.add(reply)
        phase = Phase.Thinking
        turn.start(
            prompt,
            deep = deep,
            onPhase = { phase = it },
            onText = { reply.text += it },
            onAudio = { chunk ->
                player.play(chunk)
                if (!bargeOn) {
                    // The bargeOn flag arms the watcher only on the first audio chunk of a reply,
                    // not on every chunk.
                    bargeOn = true
                    barge.watch(onBargeIn)
                }
            },
            onUnauthorized = onLogin,
            onError = { message ->
                reply.sending = false
                phase = Phase.Idle
                errText = message
            },
        )
    }

    // A barge-in passes the captured pcm as preroll and sets bargedIn, so the current hint is
    // kept. Any other start clears it. Resetting endingByUser allows the hands-free loop to
    // continue.
    fun startVoice(preroll: ByteArray? = null, bargedIn: Boolean = false) {
        errText = null
        endingByUser = false
        if (!bargedIn) hint = ""
        level = 0f
        bars = List(9) { 0f }
        phase = Phase.Listening
        recorder.start(
            preroll,
            onLevel = { level = it },
            onDone = { pcm ->
                val reply = ChatMsg("assistant", sending = true)
                messages.add(reply)
                phase = Phase.Thinking
                turn.start(
                    pcm,
                    deep = deep,
                    onPhase = { phase = it },
                    onText = { reply.text += it },
                    onSpectrum = { bars = it },
                    onAudio = { chunk ->
                        player.play(chunk)
                        if (!bargeOn) {
                            // This arms the watcher once per spoken reply, the same way sendText
                            // does.
                            bargeOn = true
                            barge.watch(onBargeIn)
                        }
                    },
                    onEnd = {
                        bargeOn = false
                        barge.stop()
                        phase = Phase.Idle
                        if (handsfree && !endingByUser) startVoice()
                    },
                    onUnauthorized = onLogin,
                    onError = { message ->
                        reply.sending = false
                        phase = Phase.Idle
                        errText = message
                    },
                )
            },
            scope = scope,
        )
    }

    // The handler stops playback and the watcher, cancels the turn and returns to Idle. In
    // hands-free mode it listens again at once, starting from the audio that triggered the
    // barge-in.
    onBargeIn = { pcm ->
        barge.stop()
        player.stop()
        turn.cancel()
        phase = Phase.Idle
        bargeOn = false
        level = 0f
        bars = List(9) { 0f }
        if (handsfree) startVoice(pcm, true)
    }

    // If permission is denied, an error line is shown instead of starting the recorder.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startVoice() else errText = "没有麦克风权限，说不了话。可以在系统设置里打开。"
    }

    // This only acts while Listening. The endingByUser flag keeps the later onEnd from restarting
    // hands-free listening.
    fun onFinishTap() {
        if (phase != Phase.Listening) return
        endingByUser = true
        recorder.stop()
    }

    // Tapping does nothing while an ASR turn is busy or any phase other than Idle is active. The
    // keyboard is hidden either way.
    fun onMicTap() {
        kb?.hide()
        focusMgr.clearFocus()
        if (asrTurn.busy || phase != Phase.Idle) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startVoice()
        } else {
            permLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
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
            subtitle = if (messages.isEmpty()) null else "新对话",
            onAction = {
                if (messages.isNotEmpty()) {
                    stopAll()
                    messages.clear()
                    errText = null
                }
            },
        )

        Box(Modifier.weight(1f)) {
            if (messages.isEmpty()) {
                // A prompt picked on the welcome pane goes through the same sendText path as typed
                // input.
                WelcomePane(phase) { sendText(it) }
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(SdSpace.page, SdSpace.lg, SdSpace.page, SdSpace.lg),
                    verticalArrangement = Arrangement.spacedBy(SdSpace.md),
                ) {
                    itemsIndexed(messages) { _, item ->
                        ChatItem(item)
                    }
                }
            }
        }

        // The error is cleared by the next send, the next voice start or a new chat.
        errText?.let { Text(it, modifier = Modifier.fillMaxWidth().padding(horizontal = SdSpace.page, vertical = SdSpace.xs), color = SdColor.danger, fontSize = 12.sp, textAlign = TextAlign.Center) }

        Composer(
            deep,
            { deep = it },
            handsfree,
            { on ->
                stopAll()
                // stopAll runs first, so switching the mode never leaves an earlier turn or
                // recorder running. Only turning it on starts listening or asks for permission.
                handsfree = on
                if (on) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        startVoice()
                    } else {
                        permLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }
            },
            phase,
            hint,
            level,
            bars,
            if (phase == Phase.Thinking) thinkSec else recSec,
            input,
            { if (it.length <= 500) input = it },
            ::onMicTap,
            ::onFinishTap,
            { sendText(input) },
            ::stopAll,
        )
    }
}
