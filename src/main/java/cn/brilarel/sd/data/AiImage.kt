/*
 * Downloads remote images as Bitmaps and turns local image bytes into a base64 JPEG whose longer
 * edge is at most maxEdge. Both run on the IO dispatcher and return null instead of throwing.
 */
package cn.brilarel.sd.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 拉图 + 压 base64。低内存：先读尺寸再按比例采样解码，永不整张全分辨率进内存。 */
object AiImage {
    /** 拉取生图 url → Bitmap，失败返回 null。 */
    suspend fun load(url: String): Bitmap? = withContext(Dispatchers.IO) {
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 20000
            conn.setRequestProperty("User-Agent", "SdApp (Android)")
            // use closes the stream after decoding; undecodable data gives null rather than an
            // exception.
            conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) { null }
    }

    /** 本地图字节 → 降采样到 [maxEdge] → JPEG → base64（无 data: 前缀）。
     *  两段式省内存：① 轻量读尺寸 → 按比例算 inSampleSize（取 2 的幂）；② 按采样率真正解码到可控分辨率。 */
    suspend fun toBase64Jpeg(bytes: ByteArray, maxEdge: Int = 1536): String? = withContext(Dispatchers.IO) {
        try {
            val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt)
            val w = opt.outWidth; val h = opt.outHeight
            // The bounds-only pass allocates no pixels; a nonpositive size means the bytes were
            // not a readable image.
            if (w <= 0 || h <= 0) return@withContext null
            var sample = 1
            // For a 4000-pixel edge and maxEdge 1536: 4000/2 = 2000 ≥ 1536 gives sample 2, then
            // 4000/4 = 1000 stops the loop. The result is a decode of about 2000 pixels that never
            // drops below maxEdge.
            while (max(w, h) / (sample * 2) >= maxEdge) sample *= 2
            val real = BitmapFactory.Options().apply { inSampleSize = sample }
            var bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, real) ?: return@withContext null
            // 采样后仍超 maxEdge（粗略）则缩到精确上限
            val cur = max(bmp.width, bmp.height)
            if (cur > maxEdge) {
                // Continuing the example, s = 1536/2000 = 0.768 turns 2000x1500 into 1536x1152;
                // coerceAtLeast(1) keeps thin images at least one pixel wide.
                val s = maxEdge.toFloat() / cur
                bmp = Bitmap.createScaledBitmap(
                    bmp, (bmp.width * s).toInt().coerceAtLeast(1), (bmp.height * s).toInt().coerceAtLeast(1), true
                )
            }
            val baos = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos)
            // NO_WRAP keeps the base64 text on a single line.
            Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) { null } catch (e: OutOfMemoryError) { null }
    }
}
