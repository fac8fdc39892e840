/*
 * The user's chosen avatar, and the store that keeps it per account on this device. Auto is the
 * account-coloured default; Letter picks a palette colour, solid or soft; Symbol one of the drawn
 * symbols; Photo a cropped square saved as a file in the app's private folder. current is Compose
 * state, null while nothing is stored for the account.
 */
package cn.brilarel.sd.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

sealed class Avatar {
    object Auto : Avatar()
    data class Letter(val color: Int, val soft: Boolean) : Avatar()
    data class Symbol(val index: Int) : Avatar()
    data class Photo(val file: String) : Avatar()
}

object AvatarStore {
    private const val FILE = "sd_avatar"
    private const val DIR = "avatars"
    private const val MAX_SIDE = 2048

    private var appContext: Context? = null
    private var sub: String? = null

    var current by mutableStateOf<Avatar?>(null)
        private set

    fun init(ctx: Context) {
        appContext = ctx.applicationContext
    }

    /** Shows the avatar stored for this account (null when logged out or nothing stored). */
    fun load(sub: String?) {
        this.sub = sub
        val raw = sub?.let { prefs()?.getString(key(it), null) }
        current = raw?.let(::decode)
    }

    fun set(a: Avatar) {
        current = a
        val s = sub ?: return
        prefs()?.edit()?.putString(key(s), encode(a))?.apply()
    }

    fun reset() {
        current = null
        val s = sub ?: return
        prefs()?.edit()?.remove(key(s))?.apply()
    }

    fun photoFile(ctx: Context, file: String): File = File(File(ctx.filesDir, DIR), file)

    /** Saves the square as a new PNG file; null when it can't be written. */
    fun savePhoto(ctx: Context, bitmap: Bitmap): Avatar.Photo? = runCatching {
        val name = "avatar-${System.currentTimeMillis()}.png"
        val f = photoFile(ctx, name)
        f.parentFile?.mkdirs()
        f.outputStream().use { if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) error("compress") }
        Avatar.Photo(name)
    }.getOrNull()

    fun deletePhoto(ctx: Context, file: String) {
        runCatching { photoFile(ctx, file).delete() }
    }

    /** Decodes a picked image, scaled down by powers of two to at most MAX_SIDE; null if unreadable. */
    fun decodePhoto(ctx: Context, uri: Uri): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    }.getOrNull()

    private fun prefs() = appContext?.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    private fun key(sub: String) = "avatar_$sub"

    private fun encode(a: Avatar): String = when (a) {
        Avatar.Auto -> "auto"
        is Avatar.Letter -> "letter:${a.color}:${a.soft}"
        is Avatar.Symbol -> "symbol:${a.index}"
        is Avatar.Photo -> "photo:${a.file}"
    }

    private fun decode(s: String): Avatar? {
        val parts = s.split(":", limit = 3)
        return when (parts[0]) {
            "auto" -> Avatar.Auto
            "letter" -> parts.getOrNull(1)?.toIntOrNull()?.let { Avatar.Letter(it, parts.getOrNull(2) == "true") }
            "symbol" -> parts.getOrNull(1)?.toIntOrNull()?.let { Avatar.Symbol(it) }
            "photo" -> parts.getOrNull(1)?.let { Avatar.Photo(it) }
            else -> null
        }
    }
}
