/*
 * Sends one whole recording to the backend's transcribe endpoint as JSON with base64 WAV audio,
 * and returns the transcript, a readable error or an aborted flag as an AsrOut. run does the work
 * on the IO dispatcher and keeps the open connection in conn, so cancel can set the flag and
 * disconnect it mid-request.
 */
package cn.brilarel.sd.data

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 语音转写客户端：把整段录音以 base64 WAV 一次 POST 给后端，拿回整段文本（非流式）。
// cancel() 标记本次已取消并断开连接；取消后的失败以 aborted 返回。
internal class VoiceAsr {
    /**
     * Volatile so the flag set by cancel is seen by the coroutine running on the IO dispatcher.
     */
    @Volatile private var cancelled = false
    private var conn: HttpURLConnection? = null

    fun cancel() {
        cancelled = true
        try { conn?.disconnect() } catch (_: Exception) {}
    }

    // wav：按 16kHz 采样率上报的 WAV 录音。
    // 成功返回文本（可能为空）；失败时 text 为 null、error 给可读提示；被取消时 aborted 为 true。
    suspend fun run(wav: ByteArray): AsrOut = withContext(Dispatchers.IO) {
        cancelled = false
        // Without a token, run returns an error before opening any connection.
        val token = Auth.ensureToken()
            ?: return@withContext AsrOut(error = "登录之后才能用语音输入")

        val body = JSONObject()
        body.put("audio", Base64.encodeToString(wav, Base64.NO_WRAP))
        body.put("format", "wav")
        body.put("sampleRate", VoiceRecorder.SAMPLE_RATE)

        val c: HttpURLConnection
        try {
            c = (URL(Api.base + "/api/v1/ai/voice/transcribe").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10000
                readTimeout = 20000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("User-Agent", "SdApp (Android)")
            }
        } catch (_: Exception) {
            return@withContext AsrOut(error = "网络不可用")
        }
        conn = c
        try {
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // A non-2xx status reads errorStream, which may be null and then gives empty text.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code in 200..299) {
                // A 2xx body that is not JSON or has no "text" field becomes a success with empty
                // text.
                val t = try { JSONObject(text).optString("text") } catch (_: Exception) { "" }
                AsrOut(text = t.trim())
            } else {
                val msg = try {
                    // A body with no error_description, or one that is not JSON, gets the fallback
                    // message with the status code, such as 503.
                    JSONObject(text).optString("error_description", "转写失败（$code）")
                } catch (_: Exception) { "转写失败（$code）" }
                AsrOut(error = msg)
            }
        } catch (e: Exception) {
            // When cancel disconnects, the pending write or read throws and lands here with
            // cancelled true, giving aborted.
            if (cancelled) AsrOut(aborted = true) else AsrOut(error = "转写没成功，再说一次")
        } finally {
            try { c.disconnect() } catch (_: Exception) {}
            // Cleared so a later cancel does not touch a finished connection.
            conn = null
        }
    }
}
