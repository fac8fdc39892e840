/*
 * Handles in-app updates on Android. check asks the version endpoint through Api, builds an
 * UpdateInfo only when the server's versionCode is above the installed one, and adds the package
 * size from a HEAD request. isSnoozed and snooze keep one skipped version code and its time in
 * private preferences. download streams the APK to a ".part" file, checks it, moves it to its
 * final name and reports progress. canInstall and openInstallPermission deal with the
 * unknown-sources permission, and install passes the file to the system installer through
 * FileProvider.
 */
package cn.brilarel.sd.data

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import cn.brilarel.sd.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * 应用内更新（仅 Android）。
 * 走 /api/v1/ops/version 检查新版；下载安装包并回调进度，拉起系统安装器完成升级。
 */
object AppUpdate {

    /** 当前安装的版本名与版本号。 */
    val currentVersionName: String get() = BuildConfig.VERSION_NAME
    val currentVersionCode: Int get() = BuildConfig.VERSION_CODE

    /** 检查更新：若有新版返回 info（带包大小），否则 info 为 null。 */
    suspend fun check(): CheckOutcome = withContext(Dispatchers.IO) {
        try {
            // Api.getJson runs without a token; the installed version code goes in the query.
            val r = Api.getJson("/api/v1/ops/version?platform=android&versionCode=$currentVersionCode")
            // When hasUpdate is false or missing, a default CheckOutcome is returned.
            if (!r.optBoolean("hasUpdate")) return@withContext CheckOutcome()
            val latest = r.optJSONObject("latest")
                ?: return@withContext CheckOutcome(error = "版本信息不完整，请稍后再试")
            val url = latest.optString("url").trim()
            if (url.isEmpty()) return@withContext CheckOutcome(error = "版本信息不完整，请稍后再试")
            val code = latest.optInt("versionCode", 0)
            // The server's versionCode is checked again. A missing code defaults to 0, and an
            // equal code (e.g. 12 vs installed 12) counts as no update.
            if (code <= currentVersionCode) return@withContext CheckOutcome()
            val info = UpdateInfo(
                versionName = latest.optString("versionName", "").ifBlank { "新版本" },
                versionCode = code,
                force = r.optBoolean("force"),
                url = url,
                changelog = latest.optString("changelog", "").trim(),
            )
            // The HEAD size is added last; if it cannot be read, the size is 0.
            CheckOutcome(info.copy(sizeBytes = headSize(url)))
        } catch (e: Exception) {
            // For an ApiException the server's error_description (or the status fallback) is
            // shown; any other failure gets a generic network message.
            CheckOutcome(error = if (e is ApiException) e.message else "网络异常，请检查网络后重试")
        }
    }

    /** HEAD 取 Content-Length；失败返回 0（不影响升级，只缺大小展示）。 */
    private fun headSize(url: String): Long {
        return try {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "HEAD"
                connectTimeout = 6_000
                readTimeout = 6_000
                instanceFollowRedirects = true
            }
            val n = c.contentLengthLong
            c.disconnect()
            // contentLengthLong is -1 when the header is absent, so only positive values are kept.
            if (n > 0) n else 0L
        } catch (_: Throwable) {
            0L
        }
    }

    /** 升级提示偏好：同一版本 1 天内不再提示。记录跳过的版本号，升到新版本后失效。 */
    private const val PREFS = "sd_update"
    private const val K_SKIP_CODE = "skip_code"
    private const val K_SKIP_AT = "skip_at"
    /**
     * 24 h = 86,400,000 ms.
     */
    private const val SNOOZE_MS = 24L * 60 * 60 * 1000

    private val Context.updPrefs: SharedPreferences
        get() = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 是否在升级判定间隔期内（同一新版本 1 天内不再提示）。 */
    fun isSnoozed(context: Context, versionCode: Int): Boolean {
        val p = context.updPrefs
        // Only the stored version code is snoozed; a newer code, or no record (-1), is never
        // snoozed.
        if (p.getInt(K_SKIP_CODE, -1) != versionCode) return false
        // E.g. snoozed at T, checked at T+23 h gives true, and at T+25 h gives false.
        return System.currentTimeMillis() - p.getLong(K_SKIP_AT, 0) < SNOOZE_MS
    }

    /** 记录该版本与时间，间隔期内不再提示。 */
    fun snooze(context: Context, versionCode: Int) {
        context.updPrefs.edit()
            .putInt(K_SKIP_CODE, versionCode)
            .putLong(K_SKIP_AT, System.currentTimeMillis())
            .apply()
    }

    /** 下载安装包到应用专属目录，回调进度（已下字节, 总字节；总未知时取 info.sizeBytes）。 */
    suspend fun download(context: Context, info: UpdateInfo, onProgress: (downloaded: Long, total: Long) -> Unit): File {
        return withContext(Dispatchers.IO) {
            // If external app storage is unavailable, getExternalFilesDir returns null and
            // internal storage is used.
            val dir = context.getExternalFilesDir("update") ?: File(context.filesDir, "update")
            if (!dir.exists()) dir.mkdirs()
            val out = File(dir, "sd-app-${info.versionName}.apk")
            // An existing file is reused only when the expected size is known and matches exactly;
            // otherwise it is downloaded again.
            if (out.exists() && out.length() > 0L) {
                if (info.sizeBytes > 0L && out.length() == info.sizeBytes) {
                    onProgress(out.length(), out.length())
                    return@withContext out
                }
            }
            val conn = (URL(info.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 60_000
                instanceFollowRedirects = true
                setRequestProperty("Accept", "*/*")
            }
            // The connection is closed here because the finally below does not cover this step.
            val status = try { conn.responseCode } catch (e: Throwable) {
                conn.disconnect(); throw e
            }
            if (status !in 200..299) {
                conn.disconnect(); throw ApiException(status, "download_$status", "下载失败（$status）")
            }
            // Server length first, then the size from check; both can be 0, so total may be
            // unknown.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: info.sizeBytes
            var downloaded = 0L
            val tmp = File(dir, out.name + ".part")
            try {
                conn.inputStream.use { input ->
                    tmp.outputStream().use { output ->
                        val buf = ByteArray(65536)
                        while (true) {
                            val n = input.read(buf)
                            // read returns -1 at end of stream, which ends the loop.
                            if (n <= 0) break
                            output.write(buf, 0, n)
                            downloaded += n
                            // Called on the IO thread after every chunk of up to 64 KiB.
                            onProgress(downloaded, total)
                        }
                    }
                }
                if (tmp.length() <= 0L) {
                    throw ApiException(200, "empty_package", "安装包为空，请稍后重试")
                }
                // With a known size, a short or long file is deleted and reported as incomplete.
                if (info.sizeBytes > 0L && tmp.length() != info.sizeBytes) {
                    tmp.delete()
                    throw ApiException(200, "size_mismatch", "安装包不完整，请重试")
                }
                if (out.exists()) {
                    out.delete()
                }
                // renameTo can fail on some filesystems, so the file is copied and the temp file
                // removed.
                if (!tmp.renameTo(out)) {
                    tmp.copyTo(out, overwrite = true)
                    tmp.delete()
                }
                // Final callback reports completion with the real file length.
                onProgress(out.length(), out.length())
                out
            } finally {
                conn.disconnect()
            }
        }
    }

    /** 是否已授予"允许安装未知来源应用"（Android 8+）。 */
    fun canInstall(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /** 引导跳系统设置授予安装未知来源权限。 */
    fun openInstallPermission(context: Context) {
        // If no settings screen handles the intent, the failure is ignored.
        try {
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Throwable) {}
    }

    private const val APK_MIME = "application/vnd.android.package-archive"

    /**
     * 经 FileProvider 让系统安装器完成升级。
     * 用 ACTION_VIEW + 显式 type/clipData，并授予读取 content Uri 的权限。
     */
    fun install(context: Context, file: File) {
        // The authority must match the FileProvider declared for the app, and the file must lie
        // under a path it exposes.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        context.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME)
            // clipData together with FLAG_GRANT_READ_URI_PERMISSION lets the installer read the
            // content Uri.
            clipData = ClipData.newRawUri("apk", uri)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
    }
}
