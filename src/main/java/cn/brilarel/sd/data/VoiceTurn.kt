/*
 * Runs one voice-chat turn against the server. It posts a JSON request carrying either trimmed
 * text or base64 WAV audio, plus the voice choice and the latest history. It then reads the event
 * stream line by line and turns each JSON `data:` event into a `VoiceEvent` callback. `cancel()`
 * can be called from another thread: it sets a volatile flag and disconnects the stored
 * connection, which ends the read loop and suppresses the resulting error. Non-2xx responses are
 * mapped to a code and message by `parseError`.
 */
package cn.brilarel.sd.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 端到端语音对话一轮：
 *   POST /api/v1/ai/voice/turn  — SSE 流式返回。
 *   用 HttpURLConnection 直读 SSE。
 *   audio 帧 base64 解码后经回调交给调用方播放。
 */
class VoiceTurn {

    /**
     * Volatile so a `cancel()` from another thread is seen by the read loop. The flag is checked
     * before each line is read, and again in the catch to hide the exception that the disconnect
     * causes.
     */
    @Volatile private var cancelled = false
    /**
     * Set only while `run` is streaming, so that `cancel` has something to disconnect. It is
     * cleared in the finally block.
     */
    @Volatile private var conn: HttpURLConnection? = null

    /** 中断本轮：断开连接。 */
    fun cancel() {
        cancelled = true
        try { conn?.disconnect() } catch (_: Exception) { }
    }

    /**
     * 跑一轮。wav → base64 上送；或纯 text。
     * deep=true → deep:true；voice → 音色。
     * history 为已落地轮次（{role,content}），取最近 10 条作多轮上下文。
     */
    suspend fun run(
        wav: ByteArray? = null,
        text: String? = null,
        deep: Boolean = false,
        voice: String = "female",
        history: List<Pair<String, String>>,
        onEvent: (VoiceEvent) -> Unit,
    ) = withContext(Dispatchers.IO) {
        // Reset at the start of every turn, so a `cancel()` issued before this call does not stop
        // the new turn.
        cancelled = false
        val token = Auth.ensureToken()
        if (token == null) {
            onEvent(VoiceEvent.Failed("not_authenticated", "登录之后才能用语音对话")); return@withContext
        }

        val body = JSONObject().apply {
            // Text wins: when text is non-blank, `wav` is ignored. When both are absent, the body
            // carries only voice and history.
            if (!text.isNullOrBlank()) {
                put("text", text.trim())            // 文字轮
            } else if (wav != null) {
                put("audio", android.util.Base64.encodeToString(wav, android.util.Base64.NO_WRAP))
                put("format", "wav")
                put("sampleRate", VoiceRecorder.SAMPLE_RATE)
            }
            if (deep) put("deep", true)
            put("voice", voice)
            val h = JSONArray()
            // Keeps the most recent ten entries. With 15 entries, indexes 5 to 14 are sent; fewer
            // than ten are sent whole.
            history.takeLast(10).forEach {
                h.put(JSONObject().put("role", it.first).put("content", it.second))
            }
            put("history", h)
        }

        val c = try {
            (URL(Api.base + "/api/v1/ai/voice/turn").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 12_000
                // The read timeout applies between reads, so a stream silent for more than 60
                // seconds throws and is reported as a network failure.
                readTimeout = 60_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "text/event-stream")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("User-Agent", "SdApp (Android)")
            }
        } catch (e: Exception) {
            onEvent(VoiceEvent.Failed("network", "网络不可用")); return@withContext
        }
        conn = c

        try {
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Must come after the body is written. Reading the status completes the request.
            val status = c.responseCode
            if (status !in 200..299) {
                // 读错误体失败时按空串处理
                val err = try {
                    c.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                } catch (_: Exception) { "" }
                val (code, msg) = parseError(err, status)
                onEvent(VoiceEvent.Failed(code, msg))
                return@withContext
            }
            val reader = c.inputStream.bufferedReader(Charsets.UTF_8)
            val full = StringBuilder()
            var firstAudioMs = 0L
            reader.use { r ->
                while (!cancelled) {
                    // A read blocked here is ended by `cancel()`'s disconnect throwing, or returns one
                    // more line, which the flag check after it drops.
                    val line = r.readLine() ?: break          // 流自然结束
                    if (cancelled) break
                    if (line.isEmpty() || line.startsWith(":")) continue   // 空行/注释
                    if (!line.startsWith("data:")) continue
                    // Drops the five-character `data:` prefix. For example, `data:
                    // {"t":"q","d":"hi"}` becomes the JSON text, which is delivered as
                    // `Heard("hi")`.
                    val json = line.substring(5).trim()
                    if (json.isEmpty()) continue
                    val ev = try { JSONObject(json) } catch (_: Exception) { continue }
                    when (ev.optString("t")) {
                        "a" -> {
                            val b64 = ev.optString("d")
                            if (b64.isNotEmpty()) {
                                val pcm = try {
                                    android.util.Base64.decode(b64, android.util.Base64.DEFAULT)
                                } catch (_: Exception) { null }
                                if (pcm != null && pcm.isNotEmpty()) {
                                    // Records the `ms` of the first non-empty audio frame. If that
                                    // frame reports 0, the next frame's value is taken instead.
                                    if (firstAudioMs == 0L) firstAudioMs = ev.optLong("ms", 0)
                                    onEvent(VoiceEvent.Audio(pcm))
                                }
                            }
                        }
                        "q" -> onEvent(VoiceEvent.Heard(ev.optString("d")))
                        "k" -> { val d = ev.optString("d"); if (d.isNotEmpty()) onEvent(VoiceEvent.Thinking(d)) }
                        "g" -> { val d = ev.optString("d"); if (d.isNotEmpty()) onEvent(VoiceEvent.Tool(d)) }
                        "x" -> { val d = ev.optString("d"); full.append(d); onEvent(VoiceEvent.Delta(d)) }
                        "e" -> {
                            // Prefers the server's `reply`. Otherwise it uses the concatenated `x`
                            // deltas, e.g. "He" + "llo" gives "Hello". The local `firstAudioMs` is
                            // used only when the event lacks that field.
                            val reply = ev.optString("reply").ifEmpty { full.toString() }
                            onEvent(VoiceEvent.Done(reply, ev.optLong("firstAudioMs", firstAudioMs),
                                ev.optLong("totalMs", 0)))
                        }
                        "err" -> {
                            // An `err` event does not end the loop; reading continues until the
                            // stream closes or the turn is cancelled.
                            val code = ev.optString("code", "failed")
                            val msg = ev.optString("msg", "这一轮没处理成功")
                            onEvent(VoiceEvent.Failed(code, msg))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            if (!cancelled) onEvent(VoiceEvent.Failed("network", e.message ?: "连接中断"))
        } finally {
            // Also runs after the early return on a non-2xx status, because that return sits
            // inside this try block.
            try { c.disconnect() } catch (_: Exception) { }
            conn = null
        }
    }

    /**
     * For example, status 429 with `{"error":"too_many_requests"}` gives a fixed message. An
     * unknown code uses `error_description`, and an empty or non-JSON body gives `"http_429"` with
     * a generic message.
     */
    private fun parseError(body: String, status: Int): Pair<String, String> = try {
        val j = JSONObject(body)
        when (val code = j.optString("error", "http_$status")) {
            "voice_unavailable" -> code to "语音服务还没开通"
            "daily_limit" -> code to "今天的额度用完了，明天再来"
            "too_many_requests" -> code to "说得有点快，歇一下再聊"
            else -> code to j.optString("error_description", "请求失败（$status）")
        }
    } catch (_: Exception) { "http_$status" to "请求失败（$status）" }
}
