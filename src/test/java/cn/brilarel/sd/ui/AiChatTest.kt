/*
 * Drives the AI chat screen inside MainActivity, with Robolectric's audio shadows in place of the
 * speaker and microphone. Every AudioTrack write adds its byte count to played. Each new
 * AudioRecord gets a scripted source: a recorder using the VOICE_COMMUNICATION source takes the
 * next interruption script, and any other recorder takes the next utterance script and is counted
 * in recorders. The tests compare played against pcmBytes for the expected reply and count
 * recorders to tell how many listening turns ran, waiting with an until that also advances the
 * main looper's clock.
 */
package cn.brilarel.sd.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.brilarel.sd.LoginActivity
import cn.brilarel.sd.MainActivity
import cn.brilarel.sd.Stand
import cn.brilarel.sd.data.UserPrefs
import cn.brilarel.sd.started
import cn.brilarel.sd.tab
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/** The AI chat tab (jobs 23 and 24), opened from MainActivity's 探知 tab, against the stand-in's voice turns. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class AiChatTest {
    init { Stand.server }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val activity get() = rule.activity
    /** Bytes the player wrote to its AudioTrack. */
    private val played = AtomicInteger()
    /**
     * Added in audio() and removed in quiet(), so the counter only sees this test's playback.
     */
    private val listen = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> played.addAndGet(data.size) }
    /** Mic scripts (20 ms frames by amplitude) for the next recorders and barge-in watchers; after a script, silence. */
    private val utterances = ArrayDeque<IntArray>()
    private val interruptions = ArrayDeque<IntArray>()
    private val recorders = AtomicInteger()
    /**
     * One source per recorder, so repeated lookups for the same AudioRecord keep reading the same
     * script instead of taking another one.
     */
    private val sources = HashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>()

    /**
     * Silent frames followed by frames at amplitude 3000; script(15, 40) is 300 ms of silence,
     * then 800 ms of sound.
     */
    private fun script(quiet: Int, loud: Int) = IntArray(quiet) + IntArray(loud) { 3000 }

    private fun mic(frames: IntArray) = object : ShadowAudioRecord.AudioRecordSource {
        var i = 0
        override fun readInShortArray(buf: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
            // Past the end of the script, each read returns silence and sleeps 20 ms, so reads are
            // paced like a live mic and silence-based ending sees time pass.
            val amp = if (i < frames.size) frames[i++] else 0.also { Thread.sleep(20) }
            // A 300 Hz sine at a 16 kHz rate, scaled by the frame's amplitude, so only loudness
            // tells speech from silence.
            for (k in 0 until size) buf[off + k] = (amp * sin(2 * PI * 300 * k / 16000)).toInt().toShort()
            return size
        }
    }

    @Before
    fun audio() {
        ShadowAudioTrack.addAudioDataListener(listen)
        ShadowAudioRecord.setSourceProvider { rec ->
            synchronized(sources) {
                sources.getOrPut(rec) {
                    if (rec.audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION) mic(interruptions.removeFirstOrNull() ?: IntArray(0))
                    else mic(utterances.removeFirstOrNull() ?: IntArray(0)).also { recorders.incrementAndGet() }
                }
            }
        }
    }

    @After
    fun quiet() {
        ShadowAudioTrack.removeAudioDataListener(listen)
        ShadowAudioRecord.clearSource()
    }

    private fun open() { rule.started(); rule.tab("探知") }

    /** Waits, letting the main looper's clock run for the screen's delays on Dispatchers.Main. */
    private fun until(check: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Announces snapshot writes made off the main thread before the check reads the UI.
        Snapshot.sendApplyNotifications()
        check()
    }

    private fun shows(text: String, sub: Boolean = false) = until { rule.onAllNodesWithText(text, sub).fetchSemanticsNodes().isNotEmpty() }
    private fun described(d: String) = until { rule.onAllNodesWithContentDescription(d).fetchSemanticsNodes().isNotEmpty() }

    /** The stand-in's spoken reply: 16 kHz mono 16-bit, 200 ms + 10 ms a character, at most 600 ms. */
    private fun pcmBytes(reply: String) = 32 * minOf(600, 200 + 10 * reply.length)

    private fun ask(q: String) {
        rule.onNode(hasSetTextAction()).performTextInput(q)
        rule.onNodeWithContentDescription("发送").performClick()
    }

    @Test
    fun typedQuestionsStreamTheReplyThinkingToolAndAudio() {
        Stand.logout()
        open()
        ask("云主机怎么买")
        // While logged out, sending starts LoginActivity for a result instead of asking the
        // question.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)

        Stand.login()
        // Deep thinking is switched on and the question, still in the field after the refused
        // send, is sent again.
        rule.onNodeWithText("深度思考").performClick()
        rule.onNodeWithContentDescription("发送").performClick()
        val r1 = "林小满，你说的是「云主机怎么买」。"
        shows(r1)
        rule.onNodeWithText("云主机怎么买").assertExists()
        // The thinking summary counts the characters of the thinking text, so the expected label
        // takes its length the same way.
        shows("已深度思考 · ${"先弄清问题：云主机怎么买这是演示服务，回答就是把问题复述回去。".length} 字")
        // pcmBytes gives 32 bytes a millisecond: r1 has 17 characters, so 32 × (200 + 170) = 11840
        // bytes.
        until { played.get() == pcmBytes(r1) }
        shows("先想再说，只出文字")

        // the second question carries the first exchange as history: the stand-in reads it (tool label) and counts the turn
        played.set(0)
        ask("那怎么开票")
        // The tool label counts the earlier messages: one question and one answer make 2.
        shows("翻看前 2 条对话")
        val r2 = "林小满，你说的是「那怎么开票」。这是我们的第 2 轮对话。"
        shows(r2)
        until { played.get() == pcmBytes(r2) }
        shows("先想再说，只出文字")

        // stop while it speaks: the reply keeps its text, playback ends early
        played.set(0)
        ask("再说一遍")
        shows("正在输出")
        rule.onNodeWithContentDescription("停止").performClick()
        shows("先想再说，只出文字")
        // This turn, stopped while it was speaking, shows no tool step over the 4 earlier
        // messages.
        rule.onNodeWithText("翻看前 4 条对话").assertDoesNotExist()
        Thread.sleep(800)
        // Real time for the player thread, then looper time for the main thread, so any playback
        // still pending has had its chance before the byte count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(played.get() < pcmBytes("林小满，你说的是「再说一遍」。这是我们的第 3 轮对话。"))

        rule.onNodeWithText("新对话").performClick()
        shows("你好，我是探知")
        rule.onNodeWithText("怎么收费").performClick()
        // The suggestion chip sends a longer question than its label, and the reply echoes the
        // text that was sent.
        shows("林小满，你说的是「文生图一次多少钱，怎么充值」。")
        rule.onNodeWithText("文生图一次多少钱，怎么充值").assertExists()
    }

    @Test
    fun voiceTurnEndsOnSilenceOrCheckRetriesAnEmptyOneAndNeedsTheMic() {
        Stand.login()
        open()
        rule.onNodeWithContentDescription("语音输入").performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shows("没有麦克风权限，说不了话。可以在系统设置里打开。")

        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 800 ms of speech, then the 850 ms of silence that ends it: 1.66 s heard
        utterances += script(15, 40)
        rule.onNodeWithContentDescription("语音输入").performClick()
        val r = "林小满，你说的是「我说了一段 1.7 秒的话」。"
        shows(r)
        rule.onNodeWithText("我说了一段 1.7 秒的话").assertExists()
        until { played.get() == pcmBytes(r) }
        described("发送")

        // ✓ ends the utterance at once and sends it
        utterances += script(15, 20)
        rule.onNodeWithContentDescription("语音输入").performClick()
        described("说完了")
        rule.onNodeWithContentDescription("说完了").performClick()
        // Each voice turn shows the phrase twice, in the question and in the echoed reply, so two
        // turns make 4 matching nodes.
        until { rule.onAllNodesWithText("我说了一段", true).fetchSemanticsNodes().size == 4 }

        // too short to count, three times: two retries, then back to idle
        val before = recorders.get()
        // Five loud frames are 100 ms, too short to count as speech; one script each for the first
        // try and both retries.
        repeat(3) { utterances += script(15, 5) }
        described("发送")
        rule.onNodeWithContentDescription("语音输入").performClick()
        // Three recorders opened and none still recording means the retries ran out.
        until { recorders.get() == before + 3 && rule.onAllNodesWithContentDescription("停止录音").fetchSemanticsNodes().isEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Two more seconds of looper time must not start a fourth recorder.
        assertEquals(before + 3, recorders.get())
        rule.onNodeWithContentDescription("语音输入").assertExists()
    }

    @Test
    fun handsFreeListensAgainAndSpeechOverTheReplyStopsIt() {
        Stand.login()
        // With barge-in on, a VOICE_COMMUNICATION recorder is opened while a reply plays, and it
        // takes the interruption script.
        UserPrefs.setBargeInEnabled(true)
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        utterances += script(15, 40)
        // 200 ms of silence, then 260 ms of speech over the reply.
        interruptions += script(10, 13)
        open()
        rule.onNodeWithText("连续对话").performClick()

        // the user talks over the first reply: playback stops and the 260 ms heard then, plus 1.1 s of silence, is the next question
        shows("我说了一段 1.7 秒的话")
        val r = "林小满，你说的是「我说了一段 1.4 秒的话」。这是我们的第 2 轮对话。"
        shows(r)
        // after the second reply it listens again
        until { recorders.get() == 3 }
        described("说完了")
        // The bytes played are at least the second reply in full but less than both replies in
        // full, so the first reply was cut short.
        assertTrue(played.get() in pcmBytes(r) until pcmBytes("林小满，你说的是「我说了一段 1.7 秒的话」。") + pcmBytes(r))
        rule.onNodeWithText("连续对话").performClick()
        described("语音输入")
    }
}
