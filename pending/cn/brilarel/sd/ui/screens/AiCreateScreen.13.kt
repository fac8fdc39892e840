/*
 * Draws a progress card for image generation, and provides helpers that format cent amounts as
 * yuan and write a bitmap to the shared gallery as a JPEG. ProgressBlock holds no state and
 * redraws from whatever done, total and stage the caller passes. saveToGallery returns a Boolean
 * and never throws.
 */
package cn.brilarel.sd.ui.screens

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.provider.MediaStore
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.io.use

@Composable
private fun ProgressBlock(done: Int, total: Int, stage: String) {
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(SdRadius.sm))
            .background(SdColor.surface)
            .border(1.dp, SdColor.line, RoundedCornerShape(SdRadius.sm))
            .padding(SdSpace.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank or whitespace-only stage falls back to the default label.
            Text(
                stage.ifBlank { "正在生成" }, modifier = Modifier.weight(1f),
                style = SdText.rowTitle, color = SdColor.ink,
            )
            // The counter appears only when total is positive, so a zero total hides it.
            if (total > 0)
                Text("$done / $total", style = SdText.caption, color = SdColor.inkTertiary)
        }
        Spacer(Modifier.height(SdSpace.sm))
        // Without a known total, show a fixed partial bar
        val frac = if (total > 0) done / total.toFloat() else 0.25f
        Box(
            Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp))
                .background(SdColor.fill),
        ) {
            // The fill is clamped so at least 6% always shows: 0 of 10 gives 0, raised to 0.06,
            // and 12 of 10 gives 1.2, capped at 1.
            Box(
                Modifier.fillMaxWidth(frac.coerceIn(0.06f, 1f)).height(4.dp)
                    .clip(RoundedCornerShape(2.dp)).background(SdColor.brand),
            )
        }
        Spacer(Modifier.height(6.dp))
        Text("冷启动要开一次机器，第一张会慢一些，之后就快了。",
            style = SdText.micro, color = SdColor.inkTertiary)
    }
}

/* ---------- helpers ---------- */

private fun yuan(cents: Long): String = "%.2f".format(Locale.CHINA, cents / 100.0)

/**
 * Widens to Long so both overloads share one format, for example 1999 cents gives "19.99".
 */
private fun yuan(cents: Int): String = yuan(cents.toLong())

private fun saveToGallery(context: Context, bmp: Bitmap): Boolean {
    // Only the MediaStore path (API 29+) is supported; older versions report failure.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
    return try {
        // The timestamp has one-second resolution, so the display name changes only once per
        // second.
        val name = "sd_ai_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(Date()) + ".jpg"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/深度探知")
        }
        // If insert returns null, no gallery entry was created and the function reports failure.
        val uri = context.contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
        ) ?: return false
        // The result is true whenever the stream opens and compress returns without throwing,
        // because compress's own return value is not checked.
        context.contentResolver.openOutputStream(uri)?.use {
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, it)
        } != null
    } catch (e: Exception) {
        // Any exception from insert, open or write becomes false.
        false
    }
}
