/*
 * Plays the spoken reply of a voice turn: the 16 kHz mono 16-bit PCM of VoiceEvent.Audio, streamed
 * into one AudioTrack. write() is called on the main thread, so it only queues the chunk; a daemon
 * thread feeds the queue to the track, whose blocking write paces it. bufferedMs() is what is
 * queued or written but not yet played. stopNow() drops all of it at once, and the next write()
 * plays again. release() ends the thread and frees the track.
 */
package cn.brilarel.sd.data

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicLong

/** 回复语音播放：PCM16 单声道 16k，边收边播。 */
class PcmPlayer {

    private val queue = LinkedBlockingQueue<ByteArray>()
    private val queuedBytes = AtomicLong()
    @Volatile private var writtenFrames = 0L
    @Volatile private var track: AudioTrack? = null
    private var thread: Thread? = null

    /** 排队一段 PCM，立即返回。 */
    @Synchronized
    fun write(pcm: ByteArray) {
        queuedBytes.addAndGet(pcm.size.toLong())
        queue.put(pcm)
        if (thread == null) thread = Thread({ feed() }, "sd-pcm-play").apply { isDaemon = true; start() }
    }

    private fun feed() {
        try {
            while (true) {
                val pcm = queue.take()
                val t = track ?: open().also { track = it }
                if (t.playState != AudioTrack.PLAYSTATE_PLAYING) t.play()
                t.write(pcm, 0, pcm.size)
                writtenFrames += pcm.size / 2
                queuedBytes.addAndGet(-pcm.size.toLong())
            }
        } catch (_: InterruptedException) { }
    }

    private fun open(): AudioTrack {
        val min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(maxOf(min, SAMPLE_RATE / 5 * 2))   // 至少 200ms
            .build()
    }

    /** 已排队或已写入、还没播出来的毫秒数。 */
    fun bufferedMs(): Long {
        val played = try { track?.playbackHeadPosition?.toLong() ?: 0L } catch (_: Exception) { 0L }
        val frames = queuedBytes.get() / 2 + writtenFrames - played
        return maxOf(0L, frames * 1000 / SAMPLE_RATE)
    }

    /** 立刻停：丢掉排队和已写入未播的部分。 */
    fun stopNow() {
        queue.clear()
        queuedBytes.set(0)
        track?.let { try { it.pause(); it.flush() } catch (_: Exception) { } }
        writtenFrames = 0
    }

    @Synchronized
    fun release() {
        thread?.interrupt()
        thread = null
        queue.clear()
        queuedBytes.set(0)
        try { track?.release() } catch (_: Exception) { }
        track = null
        writtenFrames = 0
    }

    private companion object {
        const val SAMPLE_RATE = 16000
    }
}
