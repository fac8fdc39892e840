/*
 * Shows generation results as a header row with image count and point cost, plus square tiles that
 * each display a local Bitmap. A tile opens only once its bitmap is present and shows a loading
 * label until then. Save is a separate tap target inside the tile.
 */
package cn.brilarel.sd.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText

@Composable
private fun ResultHeader(count: Int, cost: Int) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = SdSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title take the leftover width, which pushes the count and cost label
        // to the right edge.
        Text("生成结果", color = SdColor.ink, style = SdText.sectionTitle, modifier = Modifier.weight(1f))
        // Both numbers are shown exactly as passed in; for example, count 4 and cost 8 render as
        // "4 张 · 8 积分".
        Text("$count 张 · $cost 积分", color = SdColor.inkTertiary, style = SdText.micro)
    }
}

/**
 * 单张结果卡 = 生成图（本地 Bitmap，点击打开）+ 悬浮「保存」按钮；图未载入时显示占位文字。
 */
@Composable
private fun ResultTile(bitmap: Bitmap?, modifier: Modifier, onOpen: () -> Unit, onSave: () -> Unit) {
    // Clip comes before background and clickable, so both the fill and the ripple follow the
    // rounded shape. While bitmap is null the tile cannot be clicked.
    Box(
        modifier.aspectRatio(1f).clip(RoundedCornerShape(SdRadius.sm)).background(SdColor.fill).clickable(enabled = bitmap != null, onClick = onOpen),
        contentAlignment = Alignment.TopStart,
    ) {
        if (bitmap != null) {
            // Crop fills the 1:1 tile and trims the edges of non-square images.
            Image(bitmap.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // This nested clickable takes taps on the button, so saving does not also trigger
            // onOpen.
            Box(
                Modifier.align(Alignment.BottomEnd).padding(6.dp).size(28.dp).clip(RoundedCornerShape(SdRadius.btn))
                    .background(Color(0xB3000000)).clickable(onClick = onSave),
                contentAlignment = Alignment.Center,
            ) { Icon(SdGlyph.download, "保存", Modifier.size(15.dp), Color.White) }
        } else {
            Text("载入中…", color = SdColor.inkDisabled, style = SdText.micro, modifier = Modifier.align(Alignment.Center))
        }
    }
}
