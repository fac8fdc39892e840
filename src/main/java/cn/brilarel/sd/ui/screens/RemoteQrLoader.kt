/*
 * Downloads an image over HTTP and decodes it into a Compose ImageBitmap; any thrown error or
 * undecodable data yields null.
 */
package cn.brilarel.sd.ui.screens

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.net.HttpURLConnection
import java.net.URL

/** 拉取远程二维码，失败时返回 null。 */
internal fun loadRemoteQr(url: String): ImageBitmap? =
    runCatching {
        val conn = URL(url).openConnection() as HttpURLConnection
        // Eight-second connect and read limits bound a stalled download.
        conn.connectTimeout = 8_000
        conn.readTimeout = 8_000
        conn.instanceFollowRedirects = true
        conn.inputStream.use { stream ->
            BitmapFactory.decodeStream(stream)?.asImageBitmap()
        }
    }.getOrNull()
