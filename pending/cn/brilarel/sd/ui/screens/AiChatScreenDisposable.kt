/*
 * Acts as the cleanup result of a Compose DisposableEffect. When the effect leaves composition,
 * dispose cancels the voice turn and the ASR turn, stops recording, releases the player and stops
 * the barge-in watcher.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import cn.brilarel.sd.data.BargeInWatcher
import cn.brilarel.sd.data.PcmPlayer
import cn.brilarel.sd.data.VoiceAsr
import cn.brilarel.sd.data.VoiceRecorder
import cn.brilarel.sd.data.VoiceTurn

class AiChatScreenDisposable(
    private val turn: VoiceTurn,
    private val asrTurn: VoiceAsr,
    private val recorder: VoiceRecorder,
    private val player: PcmPlayer,
    private val barge: BargeInWatcher,
) : DisposableEffectResult {
    /**
     * Both turns are cancelled first, then audio input, playback and the watcher are shut down in
     * that order.
     */
    override fun dispose() {
        turn.cancel()
        asrTurn.cancel()
        recorder.stop()
        player.release()
        barge.stop()
    }
}
