/*
 * Renders the reference-image picker card and converts ratio and style choices into callback
 * values for an AI image-creation screen. The ratio helper passes a ratio's string value to its
 * callback. The style helper decides whether a tap selects a style or clears the current one.
 * RefCard takes a busy flag, an optional preview bitmap and a pick callback, and the busy flag and
 * bitmap decide what the card shows.
 */
package cn.brilarel.sd.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText

/**
 * Only the ratio's value string goes to the callback, never the Ratio object itself.
 */
private fun paramsCardRatioPick(
    onPick: (String) -> Unit,
    ratio: Ratio,
) {
    onPick(ratio.value)
}

// Tapping the already selected style clears the selection.
private fun paramsCardStylePick(
    pick: (Style?) -> Unit,
    current: Style?,
    option: Style,
) {
    // Styles are compared by name rather than by identity, so a different Style instance with the
    // same name still counts as selected and clears the selection.
    pick(if (current?.name == option.name) null else option)
}

/**
 * Modifier order matters here: clip comes before background so the fill follows the rounded
 * corners, and padding comes after clickable so the padded area also takes taps. While busy is
 * true the card ignores taps.
 */
@Composable
private fun RefCard(
    busy: Boolean,
    preview: Bitmap?,
    onPick: () -> Unit,
) {
    val shape = RoundedCornerShape(SdRadius.sm)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(SdColor.surface)
            .border(1.dp, SdColor.line, shape)
            .clickable(enabled = !busy, onClick = onPick)
            .padding(SdSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ContentScale.Crop fills the whole 56dp square, so images of any aspect ratio give a
        // uniform thumbnail.
        if (preview != null) {
            Image(
                bitmap = preview.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(SdRadius.xs)),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The placeholder has the same size and corner shape as the thumbnail, so the text
            // column does not move when a preview arrives.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(SdRadius.xs))
                    .background(SdColor.fill),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = SdGlyph.image,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = SdColor.inkDisabled,
                )
            }
        }
        Spacer(Modifier.width(SdSpace.md))
        // weight(1f) gives the text all the spare width, which keeps the chevron against the right
        // edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = when {
                    busy -> "正在处理图片…"
                    preview != null -> "已选择参考图"
                    else -> "选择参考图"
                },
                color = SdColor.ink,
                style = SdText.rowTitle,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = "会先压到 1536 像素再上传，不耗你太多流量",
                color = SdColor.inkTertiary,
                style = SdText.micro,
            )
        }
        // The chevron is decorative and has no content description.
        Icon(
            imageVector = SdGlyph.chevron,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = SdColor.inkDisabled,
        )
    }
}
