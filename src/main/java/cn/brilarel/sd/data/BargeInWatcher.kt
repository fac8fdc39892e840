/*
 * Listens on the microphone during playback to detect someone talking over it, with echo
 * cancellation and noise suppression turned on where the device offers them. start() opens the
 * recorder and effects, then a daemon thread reads 20 ms frames. The first frames set a loudness
 * threshold from the quietest frame; later frames feed a rolling pre-roll buffer and a loudness
 * counter. Once the counter has held long enough, the buffered PCM goes to the callback once and
 * the loop ends. stop() ends the thread and releases the recorder and effects, and start() always
 * calls it first.
 */
package cn.brilarel.sd.data

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor

/**
 * 与播报并行运行的"被打断"检测：开了 AEC/降噪的麦一路读，先标定环境底噪，
 * 响度高于门槛且持续住一小段，才判定真打断。
 * 真打断那刻把这段麦克风（含前置缓冲预滚）原样交给调用方。
 */
class BargeInWatcher {

    /**
     * Loop flag for the detection thread, cleared by stop() or on detection so that the loop
     * exits.
     */
    @Volatile
    private var running = false

    /**
     * True from a successful start until detection, a failed startRecording, or stop().
     */
    @Volatile
    var active = false
        private set
    private var record: AudioRecord? = null
    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null
    private var thread: Thread? = null

    /** 开始监听。onBarge(前置+真打断音PCM16 16k单声道) 在检测线程回调一次后自动停。 */
    fun start(onBarge: (ByteArray) -> Unit) {
        // Tears down any previous session so that a second start never leaves two recorders
        // holding the microphone.
        stop()
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        if (minBuf <= 0) return
        val rec = try {
            // The buffer holds at least eight 20 ms frames (320 samples × 2 bytes × 8 = 5120
            // bytes), or more if the platform minimum is larger.
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, FRAME_SAMPLES * 2 * 8)
            )
        } catch (_: Exception) {
            return
        }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            try { rec.release() } catch (_: Exception) {}
            return
        }
        // 回音消除与降噪：设备支持才开，开启失败也照常录音
        val canceler = try {
            if (AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler.create(rec.audioSessionId)
            } else null
        } catch (_: Exception) { null }
        if (canceler != null) {
            try { canceler.enabled = true } catch (_: Exception) {}
        }
        aec = canceler
        val suppressor = try {
            if (NoiseSuppressor.isAvailable()) {
                NoiseSuppressor.create(rec.audioSessionId)
            } else null
        } catch (_: Exception) { null }
        if (suppressor != null) {
            try { suppressor.enabled = true } catch (_: Exception) {}
        }
        ns = suppressor

        record = rec
        running = true
        active = true
        val t = Thread({
            val frame = ShortArray(FRAME_SAMPLES)
            val preRoll = ArrayDeque<ByteArray>()
            // 300 / 20 = 15 frames, so the audio handed over spans at most about 300 ms.
            val preRollMaxFrames = (PRE_ROLL_MS / FRAME_MS)
            var threshold = ABS_FLOOR_RMS
            var calibCount = 0
            var loudMs = 0
            var quietest = Double.MAX_VALUE
            try {
                rec.startRecording()
            } catch (_: Exception) {
                running = false
                active = false
                return@Thread
            }
            while (running) {
                val read = rec.read(frame, 0, FRAME_SAMPLES)
                // A failed or empty read skips the frame and reads again while running stays true.
                if (read <= 0) continue

                var sq = 0.0
                for (i in 0 until read) {
                    val v = frame[i].toDouble()
                    sq += v * v
                }
                val rms = kotlin.math.sqrt(sq / read)

                // 标定：取标定窗里最安静一帧的 RMS 作底噪，门槛 = 底噪 × 3，钳在[下限,上限]
                if (calibCount < CALIBRATE_FRAMES) {
                    if (rms < quietest) quietest = rms
                    calibCount++
                    if (calibCount == CALIBRATE_FRAMES) {
                        val base = if (quietest != Double.MAX_VALUE) quietest else 0.0
                        // A quietest frame of 150 gives 450, which is raised to 600, and a
                        // quietest frame of 500 gives 1500. Anything above about 1333 is capped at
                        // 4000.
                        threshold = (base * 3.0).coerceIn(ABS_FLOOR_RMS, MAX_THRESHOLD_RMS)
                    }
                    continue
                }

                // 存进前置缓冲（PCM16 小端）
                val pcm = ByteArray(read * 2)
                for (i in 0 until read) {
                    val s = frame[i].toInt()
                    pcm[i * 2] = (s and 0xFF).toByte()
                    pcm[i * 2 + 1] = ((s shr 8) and 0xFF).toByte()
                }
                preRoll.addLast(pcm)
                // Drops the oldest frames so that at most 15 are kept; the current frame is
                // already included by the time detection fires.
                while (preRoll.size > preRollMaxFrames) preRoll.removeFirst()

                // 响度累计：超门槛每帧加一帧时长，否则按两帧时长回落
                if (!(rms > threshold)) {
                    // Each quiet frame takes away 40 ms, floored at 0, so a pause cancels twice
                    // its own length of loud sound.
                    loudMs = maxOf(0, loudMs - FRAME_MS * 2)
                    continue
                }
                loudMs += FRAME_MS
                // With 20 ms frames, 260 ms needs 13 loud frames in a row starting from zero,
                // since 12 frames give only 240.
                if (loudMs < HOLD_MS) continue

                var total = 0
                for (c in preRoll) total += c.size
                val out = ByteArray(total)
                var off = 0
                for (c in preRoll) { System.arraycopy(c, 0, out, off, c.size); off += c.size }
                // The flags are cleared before the callback, so active already reads false inside
                // it. The callback runs on this thread, and any exception it throws is swallowed.
                running = false
                active = false
                try { onBarge(out) } catch (_: Exception) {}
                break
            }
            // Only capture stops here; the recorder and effects stay allocated until stop() or the
            // next start().
            try { rec.stop() } catch (_: Exception) {}
        }, "sd-barge-in")
        t.isDaemon = true
        t.start()
        thread = t
    }

    fun stop() {
        running = false
        active = false
        // Waits at most 200 ms for the detection thread to finish before the effects and recorder
        // are released.
        try { thread?.join(200) } catch (_: InterruptedException) {}
        thread = null
        // The effects are released before the recorder whose session they are attached to.
        try { aec?.release() } catch (_: Exception) {}
        aec = null
        try { ns?.release() } catch (_: Exception) {}
        ns = null
        try { record?.stop() } catch (_: Exception) {}
        try { record?.release() } catch (_: Exception) {}
        record = null
    }

    companion object {
        private const val SAMPLE_RATE = 16000

        /** 一帧 = 20ms */
        private const val FRAME_MS = 20
        private const val FRAME_SAMPLES = SAMPLE_RATE * FRAME_MS / 1000   // 320

        /** 环境底噪标定窗口 */
        private const val CALIBRATE_MS = 200
        private const val CALIBRATE_FRAMES = CALIBRATE_MS / FRAME_MS

        /** 大音累计保持这么久才算真打断 */
        private const val HOLD_MS = 260
        /** 触发门槛的上限 */
        private const val MAX_THRESHOLD_RMS = 4000.0
        /** 触发门槛的下限 */
        private const val ABS_FLOOR_RMS = 600.0
        /** 保留前置缓冲，真打断那刻把先上路的音节一并交出去 */
        private const val PRE_ROLL_MS = 300
    }
}
