/*
 * A small blocking JSON client over HttpURLConnection. Each request goes open → exec → readAll:
 * open builds a connection with timeouts, headers and an optional Bearer token; exec sends an
 * optional UTF-8 body, reads the status and the whole body, then disconnects. exec turns any
 * non-2xx status into an ApiException carrying the server's error fields. The public getJson,
 * postJson and postForm methods parse the text into a JSONObject, and a blank body becomes an
 * empty object.
 */
package cn.brilarel.sd.data

import cn.brilarel.sd.BuildConfig
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 极简 JSON HTTP 客户端，基于 HttpURLConnection。
 * 调用方在 IO 线程使用。
 */
object Api {
    /**
     * Timeouts are in milliseconds: 12 s to connect and 20 s between reads.
     */
    private const val CONNECT_TIMEOUT = 12_000
    private const val READ_TIMEOUT = 20_000

    /**
     * The system property "sd.api.base" overrides the default base. Trailing slashes are trimmed
     * so that a path starting with "/" joins with a single slash, e.g. "host/" + "/api/x" becomes
     * "host/api/x".
     */
    val base: String = (System.getProperty("sd.api.base") ?: "https://api.service.example").trimEnd('/')

    private fun open(path: String, method: String, token: String?): HttpURLConnection {
        // A path that already starts with "http" is used as a full URL; any other path is appended
        // to base.
        val url = URL(if (path.startsWith("http")) path else base + path)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = CONNECT_TIMEOUT
        conn.readTimeout = READ_TIMEOUT
        // Redirects are not followed, so a 3xx status comes back as is, and exec reports it as an
        // error.
        conn.instanceFollowRedirects = false
        conn.setRequestProperty("Accept", "application/json")
        // UA 仅含 App 版本。
        conn.setRequestProperty("User-Agent", "SdApp/${BuildConfig.VERSION_NAME} (Android)")
        // A null or blank token sends no Authorization header.
        if (!token.isNullOrBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
        return conn
    }

    private fun readAll(conn: HttpURLConnection): String {
        // For error statuses, getInputStream throws, so the error stream is read instead; if that
        // is null too, the body is "".
        val stream = try {
            conn.inputStream
        } catch (e: Exception) {
            conn.errorStream
        } ?: return ""

        return BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
    }

    private fun exec(
        path: String,
        method: String,
        token: String?,
        contentType: String? = null,
        body: String? = null,
    ): String {
        val conn = open(path, method, token)
        val status: Int
        val text: String
        try {
            if (body != null) {
                conn.doOutput = true
                if (contentType != null) conn.setRequestProperty("Content-Type", contentType)
                // Writing the body happens before responseCode is read, so the request is sent
                // with it.
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }

            status = conn.responseCode
            text = readAll(conn)
        } finally { conn.disconnect() }

        if (status !in 200..299) {
            try {
                val j = JSONObject(text)
                throw ApiException(status, j.optString("error", "http_$status"), j.optString("error_description", "请求失败（$status）"), text)
            } catch (e: ApiException) {
                throw e
            } catch (_: Exception) {
                // A non-JSON error body, e.g. an HTML 502 page, yields code "http_502" with the
                // raw text kept in body.
                throw ApiException(status, "http_$status", "请求失败（$status）", text)
            }
        }

        return text
    }

    fun getJson(path: String, token: String? = null): JSONObject =
        JSONObject(exec(path, "GET", token).ifBlank { "{}" })

    fun postJson(path: String, body: JSONObject, token: String? = null): JSONObject =
        JSONObject(
            exec(path, "POST", token, "application/json", body.toString()).ifBlank { "{}" },
        )

    /** 表单请求。 */
    fun postForm(path: String, form: Map<String, String>): JSONObject {
        // Each key and value is URL-encoded, so {"a b":"c&d"} becomes "a+b=c%26d".
        val body = form.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        // 表单无需 Bearer。
        return JSONObject(
            exec(path, "POST", null, "application/x-www-form-urlencoded", body).ifBlank { "{}" },
        )
    }
}
