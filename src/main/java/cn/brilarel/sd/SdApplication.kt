/*
 * Sets up process-wide crash capture and boot tracing at startup, then initializes the data
 * singletons. On an uncaught exception, the handler builds a text payload holding device info, the
 * last boot stage and a trimmed stack. It stores that payload through BootTrace, posts it to the
 * ops crash endpoint and waits briefly, opens CrashActivity, and then hands the exception to the
 * previous handler. On the next launch, resendPendingCrash retries any stored crash that was not
 * marked as sent.
 */
package cn.brilarel.sd

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.data.AvatarStore
import cn.brilarel.sd.data.CatalogRepo
import cn.brilarel.sd.data.UserPrefs
import org.json.JSONObject
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL

@Suppress("UnsafeCallOnNullableType")
class SdApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Installed first so that failures in BootTrace setup and in the init calls below are also
        // captured.
        installCrashReporter()
        BootTrace.begin(this)
        BootTrace.mark(this, BootTrace.S_APP)

        beaconBoot()
        resendPendingCrash()

        // Each init has its own runCatching, so one failing store does not skip the others, and
        // S_INITED is still marked.
        runCatching { Auth.init(this) }
        runCatching { CatalogRepo.init(this) }
        runCatching { UserPrefs.init(this) }
        runCatching { AvatarStore.init(this) }
        BootTrace.mark(this, BootTrace.S_INITED)
    }

    /**
     * 打点 APP 启动。
     */
    private fun beaconBoot() {
        // Runs fire-and-forget on a daemon thread, and any network or JSON error is swallowed.
        Thread {
            runCatching {
                val body = JSONObject()
                    .put("version", "")
                    .put("model", Build.MODEL ?: "")
                    .put("android", "API${Build.VERSION.SDK_INT}")
                    .toString()
                val url = URL("${(System.getProperty("sd.ops.base") ?: "https://ops.example").trimEnd('/')}/api/v1/ops/boot")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 2000
                    readTimeout = 2000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // Reading responseCode makes the request complete; the value itself is discarded.
                conn.responseCode
                conn.disconnect()
            }
        }.apply { isDaemon = true }.start()
    }

    private fun resendPendingCrash() {
        // A crash is resent only if it is stored and not yet marked sent, and it is marked sent
        // only after a 2xx reply.
        if (BootTrace.crashAlreadySent(this)) return
        val pending = BootTrace.readCrash(this) ?: return
        Thread {
            if (postCrash(pending)) BootTrace.markCrashSent(this)
        }.apply { isDaemon = true }.start()
    }

    /** 安装全局崩溃处理:先记录并上报,再交给原有处理器。 */
    private fun installCrashReporter() {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // Errors inside handleCrash are swallowed so that the previous handler still receives the
        // exception.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching { handleCrash(e) }
            prev?.uncaughtException(t, e)
        }
    }

    private fun handleCrash(e: Throwable) {
        val writer = StringWriter()
        runCatching { e.printStackTrace(PrintWriter(writer)) }
        // Falls back to e.toString() when printing the stack produces only blank text.
        val stack = writer.toString().ifBlank { e.toString() }
        // Cut to MAX_STACK (8000) chars. postCrash cuts the whole payload, headers included, to
        // the same limit, so the headers use up part of that space.
        val trimmed = stack.take(MAX_STACK)
        val last = BootTrace.lastStage(this)
        val payload = buildString {
            append("time=").append(System.currentTimeMillis()).append('\n')
            append("version=${BuildConfig.VERSION_NAME}(${BuildConfig.VERSION_CODE})\n")
            append("model=").append(Build.MODEL ?: "").append('\n')
            append("android=API").append(Build.VERSION.SDK_INT).append('\n')
            append("stage=").append(last).append(' ').append(BootTrace.stageName(last)).append('\n')
            append("---- stack ----\n")
            append(trimmed)
        }
        // Stored before the network send, so a later launch can retry if the post fails or the
        // process dies first.
        BootTrace.writeCrash(this, payload)
        reportCrash(payload)
        showCrashScreen(payload)
    }

    /** 同步发送(崩溃退出前),短超时+join 等一小段,发送成功才打"已发送"标记。 */
    private fun reportCrash(payload: String) {
        val t = Thread { if (postCrash(payload)) BootTrace.markCrashSent(this) }.apply {
            isDaemon = true
            start()
        }
        // join returns after REPORT_JOIN_MS (2500 ms) even if the post is still running; in that
        // case the stored copy serves for the retry on the next launch.
        runCatching { t.join(REPORT_JOIN_MS) }
    }

    /** 上报崩溃栈。全部设备维度,无账号无 App-ID。 */
    private fun postCrash(payload: String): Boolean = runCatching {
        val body = JSONObject()
            .put("platform", "android")
            .put("version", "")
            .put("model", Build.MODEL ?: "")
            .put("android", "API${Build.VERSION.SDK_INT}")
            .put("stack", payload.take(MAX_STACK))
            .toString()
        val url = URL("${(System.getProperty("sd.ops.base") ?: "https://ops.example").trimEnd('/')}/api/v1/ops/crash")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 2500
            readTimeout = 2500
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        // Only 2xx counts as success, and any thrown exception yields false through getOrDefault.
        val ok = conn.responseCode in 200..299
        conn.disconnect()
        ok
    }.getOrDefault(false)

    private fun showCrashScreen(payload: String) {
        runCatching {
            // NEW_TASK is needed to start an activity from the Application context, and CLEAR_TASK
            // drops the existing activity stack.
            startActivity(
                Intent(this, CrashActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .putExtra(CrashActivity.EXTRA_TRACE, payload),
            )
        }
    }

    private companion object {
        const val MAX_STACK = 8000
        const val REPORT_JOIN_MS = 2500L
    }
}
