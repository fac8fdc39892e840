/*
 * Reads all bytes from a content Uri and re-encodes them with AiImage.toBase64Jpeg; a null stream
 * or any exception gives null.
 */
package cn.brilarel.sd.ui.screens

import android.content.Context
import android.net.Uri
import cn.brilarel.sd.data.AiImage

/**
 * 读一张图、压成 base64 jpeg。
 * 返回 null 表示这张图读不出来。
 */
internal suspend fun readImageBase64(ctx: Context, uri: Uri): String? =
    runCatching {
        ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }?.let { AiImage.toBase64Jpeg(it) }
    }.getOrNull()
