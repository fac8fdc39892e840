/*
 * Records 16 kHz mono 16-bit audio on a background thread and ends an utterance by watching the
 * RMS energy of 20 ms frames. start() opens AudioRecord and attaches a NoiseSuppressor when one is
 * available. The worker thread then sets a threshold from the quietest opening frame and buffers
 * frames once speech begins. It hands the joined PCM to onUtterance when silence, the length cap
 * or finish() ends the utterance. stop() tears down the thread and the recorder, and start()
 * always calls it first. toWav wraps the returned PCM in a WAV header.
 */
package cn.brilarel.sd.data

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.NoiseSuppressor
import kotlin.math.sqrt

/**
 * 语音录音 + 静音自动断句。
 *
 * 逐帧算 RMS 能量。环境噪声用开头一小段校准出来，并用一个绝对下限
 * （ABS_FLOOR_RMS）兜底。
 *
 * 开始说话后接的静音超过 [silenceNeeded] 给出的时长 → 结束，回调整段 PCM。
 * 每 50ms 回调一次电平给 UI 画条，校准阶段发 0。
 */
@Suppress("DEPRECATION")
class VoiceRecorder {

    companion object {
        const val SAMPLE_RATE = 16000
        private const val FRAME_MS = 20
        /**
         * Each frame is 640 bytes of PCM16.
         */
        private const val FRAME_SAMPLES = SAMPLE_RATE * FRAME_MS / 1000   // 320
        private const val LEVEL_UI_MS = 50
        // 静音多久后认为说完了，根据已说话时长动态收紧。
        private const val SILENCE_SHORT_MS = 1100   // 语音段 <800ms 的碎片句
        private const val SILENCE_MID_MS = 850      // 正常一句 800ms~2s
        private const val SILENCE_LONG_MS = 650     // 长句

        /** 根据已说话时长决定这次要等多久的静音才结束 */
        private fun silenceNeeded(speechMs: Int): Int = when {
            // The longer the speech so far, the less silence is needed: after 1500 ms of speech,
            // 850 ms of silence ends the utterance, and after 2500 ms only 650 ms does.
            speechMs < 800 -> SILENCE_SHORT_MS
            speechMs < 2000 -> SILENCE_MID_MS
            else -> SILENCE_LONG_MS
        }
        // 说满多少算"真说了话"（太短的当误触，回传空数组）
        private const val MIN_SPEECH_MS = 250
        // 开始说话后最长录多久
        private const val MAX_UTTERANCE_MS = 30_000
        // 校准环境噪声的时长
        private const val CALIBRATE_MS = 300
        /**
         * The threshold is three times the calibrated noise, clamped between these two values.
         */
        private const val ABS_FLOOR_RMS = 380.0        // 静音判定绝对下限
        private const val MAX_THRESHOLD_RMS = 1200.0   // 底噪太高时不要把阈值抬得离谱
    }

    private var record: AudioRecord? = null
    private var ns: NoiseSuppressor? = null
    private var thread: Thread? = null
    /**
     * The worker reads this flag and stop() clears it from another thread, so it is volatile so
     * that the loop sees the change.
     */
    @Volatile private var running = false
    /**
     * This is checked once per frame. Calling finish() before any speech ends the recording with
     * an empty array, because speechMs is still below MIN_SPEECH_MS.
     */
    @Volatile private var finishRequested = false

    /** 立刻收住当前这一句 */
    fun finish() {
        finishRequested = true
    }

    /**
     * 开始录。[onUtterance] 在录音线程回调，给整段 PCM16 小端单声道；
     * 说话太短（误触）时回传空数组。[onLevel] 在录音线程回调，0.0~1.0。
     */
    fun start(
        onLevel: (Float) -> Unit,
        onUtterance: (ByteArray) -> Unit,
        onError: (String) -> Unit,
        seed: ByteArray? = null,
    ) {
        // Ends any earlier worker and releases its recorder, so only one recording runs at a time.
        stop()
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        if (minBuf <= 0) {
            onError("这台手机的麦克风不可用")
            return
        }
        // The buffer holds at least eight frames, 320 * 2 * 8 = 5120 bytes.
        val bufSize = maxOf(minBuf, FRAME_SAMPLES * 2 * 8)
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize)
        } catch (e: Exception) {
            onError("打不开麦克风：${e.message ?: "未知原因"}")
            return
        }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            onError("麦克风被其他应用占用了")
            return
        }

        // 设备支持时叠加系统降噪
        var suppressor: NoiseSuppressor? = null
        try {
            if (NoiseSuppressor.isAvailable()) {
                suppressor = NoiseSuppressor.create(rec.audioSessionId)
            }
        } catch (_: Exception) { }
        // Failures here are swallowed, so recording goes on without system noise suppression.
        try { suppressor?.enabled = true } catch (_: Exception) { }
        ns = suppressor

        record = rec
        running = true
        finishRequested = false

        val t = Thread({
            val frame = ShortArray(FRAME_SAMPLES)
            val utter = ArrayList<ByteArray>(512)
            // seed 里已有一段语音，直接预注入，并算作已开始说话
            if (seed != null && seed.isNotEmpty()) utter.add(seed)
            // A seed counts as speech by its duration: 16000 bytes / 32000 bytes per second = 500
            // ms.
            var speechMs = if (seed != null && seed.isNotEmpty()) (seed.size * 1000 / (SAMPLE_RATE * 2)) else 0
            var silenceMs = 0
            var threshold = ABS_FLOOR_RMS
            // 有 seed（续录模式）跳过校准
            val skipCalibrate = seed != null && seed.isNotEmpty()
            // Without a seed, 300 / 20 = 15 frames are used for calibration and are not buffered.
            val calibFrames = if (skipCalibrate) 0 else CALIBRATE_MS / FRAME_MS
            var noiseMin = Double.MAX_VALUE
            var calibN = 0
            var speaking = skipCalibrate
            var lastLevelMs = 0L

            try { rec.startRecording() } catch (e: Exception) {
                onError("开始录音失败：${e.message ?: "未知原因"}")
                running = false
                return@Thread
            }

            while (running) {
                val n = rec.read(frame, 0, FRAME_SAMPLES)
                // Empty reads are retried while running is true; an error code ends the recording
                // through onError.
                if (n < 0) { onError("录音中断，请重试"); running = false; break }
                if (n == 0) continue

                var sum = 0.0
                for (i in 0 until n) sum += frame[i].toDouble() * frame[i]
                val rms = sqrt(sum / n)

                if (calibN < calibFrames) {
                    // 校准阶段：取开头这段声音里最安静的一帧当环境底噪
                    if (rms < noiseMin) noiseMin = rms
                    calibN++
                    if (calibN == calibFrames) {
                        val noise = if (noiseMin == Double.MAX_VALUE) ABS_FLOOR_RMS else noiseMin
                        // If the quietest frame has RMS 200, the threshold is 600; RMS 100 gives
                        // 300, which is raised to 380; RMS 500 gives 1500, which is capped at
                        // 1200.
                        threshold = (noise * 3.0).coerceIn(ABS_FLOOR_RMS, MAX_THRESHOLD_RMS)
                    }
                    onLevel(0f)
                    continue
                }

                // 过门限算说话
                if (rms > threshold) {
                    // speechMs counts only frames above the threshold, not elapsed time, so pauses
                    // do not add to it.
                    speechMs += FRAME_MS
                    silenceMs = 0
                    speaking = true
                } else {
                    silenceMs += FRAME_MS
                }

                // 开始说话后入缓冲（含静音）
                if (speaking) {
                    // Samples are written little-endian, low byte first. Frames before the first
                    // loud one are dropped, while silence after speech has started is kept, so the
                    // result ends with the trailing silence.
                    val bytes = ByteArray(n * 2)
                    for (i in 0 until n) {
                        val v = frame[i].toInt()
                        bytes[i * 2] = (v and 0xFF).toByte()
                        bytes[i * 2 + 1] = (v shr 8 and 0xFF).toByte()
                    }
                    utter.add(bytes)
                }

                val now = System.currentTimeMillis()
                // lastLevelMs starts at 0, so the first frame after calibration always reports a
                // level.
                if (now - lastLevelMs >= LEVEL_UI_MS) {
                    // rms / 3000 映射到 0~1
                    onLevel((rms / 3000.0).coerceIn(0.0, 1.0).toFloat())
                    lastLevelMs = now
                }

                val silenceStop = speaking && silenceMs >= silenceNeeded(speechMs)
                // silenceMs resets on every loud frame, so this cap adds the speech frames to the
                // current silence run only, not to every quiet frame buffered earlier.
                val overMax = speaking && speechMs + silenceMs >= MAX_UTTERANCE_MS
                if (silenceStop || overMax || finishRequested) {
                    running = false
                    // A seed is part of speechMs, so a seed of 250 ms or more is returned even
                    // when nothing else is said.
                    if (speechMs < MIN_SPEECH_MS) {
                        onUtterance(ByteArray(0))   // 太短当误触
                    } else {
                        val total = utter.sumOf { it.size }
                        val pcm = ByteArray(total)
                        var off = 0
                        for (b in utter) { System.arraycopy(b, 0, pcm, off, b.size); off += b.size }
                        onUtterance(pcm)
                    }
                    break
                }
            }
            // The worker only stops capture; releasing the recorder is left to stop().
            try { rec.stop() } catch (_: Exception) { }
        }, "sd-voice-rec")
        t.isDaemon = true
        t.start()
        thread = t
    }

    fun stop() {
        running = false
        // Waits up to 300 ms for the worker to leave its loop before the suppressor and recorder
        // are released.
        thread?.let { try { it.join(300) } catch (_: InterruptedException) { } }
        thread = null
        try { ns?.release() } catch (_: Exception) { }
        ns = null
        record?.let {
            try { it.stop() } catch (_: Exception) { }
            try { it.release() } catch (_: Exception) { }
        }
        record = null
    }

    /** PCM16 单声道 → WAV 标准 44 字节头 */
    fun toWav(pcm: ByteArray): ByteArray {
        val totalAudio = pcm.size
        // The RIFF size is the file length minus 8: one second of PCM (32000 bytes) gives 32036,
        // in a 32044-byte file.
        val totalData = totalAudio + 36
        val out = ByteArray(44 + pcm.size)
        fun put32(pos: Int, v: Int) {
            out[pos] = (v and 0xFF).toByte()
            out[pos + 1] = (v shr 8 and 0xFF).toByte()
            out[pos + 2] = (v shr 16 and 0xFF).toByte()
            out[pos + 3] = (v shr 24 and 0xFF).toByte()
        }
        fun put16(pos: Int, v: Int) {
            out[pos] = (v and 0xFF).toByte()
            out[pos + 1] = (v shr 8 and 0xFF).toByte()
        }
        "RIFF".toByteArray().copyInto(out, 0)
        put32(4, totalData)
        "WAVE".toByteArray().copyInto(out, 8)
        "fmt ".toByteArray().copyInto(out, 12)
        put32(16, 16)          // PCM chunk size
        put16(20, 1)           // PCM
        put16(22, 1)           // mono
        put32(24, SAMPLE_RATE)
        // Byte rate is 16000 samples * 2 bytes = 32000, and block align is 2 bytes per mono
        // sample.
        put32(28, SAMPLE_RATE * 2)  // byte rate
        put16(32, 2)           // block align
        put16(34, 16)          // bits
        "data".toByteArray().copyInto(out, 36)
        put32(40, totalAudio)
        pcm.copyInto(out, 44)
        return out
    }
}
