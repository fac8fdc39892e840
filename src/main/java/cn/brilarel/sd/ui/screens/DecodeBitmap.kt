/*
 * Turns a base64 string back into a Bitmap for preview; bad base64 or undecodable image bytes give
 * null.
 */
package cn.brilarel.sd.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

/** base64 还原成位图，给预览用；解不动就返回 null */
internal fun decodeBitmap(b64: String): Bitmap? =
    runCatching {
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()
