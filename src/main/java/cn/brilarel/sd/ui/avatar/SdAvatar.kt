/*
 * Renders a circular avatar as either a decoded photo or a drawn placeholder: a colour disc with a
 * one- or two-letter monogram, or a symbol from AvatarSymbols. avatarColorIndex and avatarMonogram
 * turn a name or seed into a palette index and display text. SdAvatar chooses between photo and
 * placeholder, and inkBoundsOf measures the monogram's glyph bounds so the text can be centred by
 * its visible pixels. AvatarEditBadge is an independent small camera badge drawn entirely from
 * fractions of its own size.
 */
package cn.brilarel.sd.ui.avatar

import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.data.Avatar
import cn.brilarel.sd.data.AvatarStore
import cn.brilarel.sd.ui.theme.SdColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 昵称 → 头像色板索引：同一昵称永远是同一个颜色。 */
fun avatarColorIndex(seed: String?): Int {
    // A null, empty or whitespace-only seed always maps to palette index 0.
    val key = seed?.takeIf { it.isNotBlank() } ?: return 0
    // The index is reduced modulo the palette size, so it stays within the palette for the
    // non-negative values abs returns here.
    return kotlin.math.abs(key.hashCode() * 31 + 17) % AvatarPalette.all.size
}

/** 昵称 → 字标：中文取首字；多词英文/混写取前两个词首 / 单词取首字母。 */
fun avatarMonogram(name: String?): String {
    // Trimming first means a name of only spaces takes the "·" placeholder branch.
    val n = name?.trim().orEmpty()
    if (n.isEmpty()) return "·"
    // The first character in the CJK unified ideograph range wins, even if it is not the first
    // character of the name. For "Tom 李" this returns "李".
    n.firstOrNull { it.code in 0x4E00..0x9FA5 }?.let { return it.toString() }
    // Splitting on space, '·', '_' and '-' and dropping blank pieces means repeated separators
    // such as "a  b" still yield exactly two words.
    val words = n.split(' ', '·', '_', '-').filter { it.isNotBlank() }
    // "mary-jane" gives "MJ". A single word gives the first character of the whole trimmed name,
    // uppercased, so "alice" gives "A".
    return if (words.size >= 2) (words[0].take(1) + words[1].take(1)).uppercase()
    else n.take(1).uppercase()
}

/**
 * 头像：图片（自定义头像）> 选定色板 / sub 哈希的字标。渐变或柔色底、居中字标，
 * 边缘一道极淡描边（只在 [ring] 时画）。
 */
@Composable
fun SdAvatar(
    avatar: Avatar?,
    name: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    sub: String? = null,
    ring: Boolean = true,
) {
    // Only Photo avatars try the image path. Every other variant goes straight to the drawn
    // placeholder below.
    if (avatar is Avatar.Photo) {
        val context = LocalContext.current
        // produceState starts at null and restarts whenever avatar.file changes. Until decoding
        // finishes, this composition falls through and shows the monogram.
        val photo by produceState<ImageBitmap?>(null, avatar.file) {
            value = withContext(Dispatchers.IO) {
                // Decoding runs on the IO dispatcher. Any thrown exception becomes null, just like
                // a null result from decodeFile, so a bad file falls back instead of crashing.
                runCatching {
                    BitmapFactory.decodeFile(AvatarStore.photoFile(context, avatar.file).absolutePath)
                        ?.asImageBitmap()
                }.getOrNull()
            }
        }
        // The delegated state is copied into a local val so the null check can smart-cast it.
        val bitmap = photo
        if (bitmap != null) {
            Box(modifier.size(size).clip(CircleShape)) {
                Image(
                    bitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                if (ring) {
                    Canvas(Modifier.fillMaxSize()) {
                        drawCircle(
                            color = Color.Black.copy(alpha = 0.06f),
                            radius = this.size.minDimension / 2f - 0.5.dp.toPx(),
                            style = Stroke(1.dp.toPx()),
                        )
                    }
                }
            }
            // Returning here skips the placeholder entirely once the bitmap is available.
            return
        }
        // 图片未加载/损坏/已删 → 退回字标
    }

    // Letter carries its own palette index. Symbol indexes are clamped to 0..17 before indexing
    // AvatarSymbols.palette. Photo (while it falls back) and any other variant use the sub hash.
    val paletteIndex = when (avatar) {
        is Avatar.Letter -> avatar.color
        is Avatar.Symbol -> AvatarSymbols.palette[avatar.index.coerceIn(0, 17)]
        else -> avatarColorIndex(sub)
    }
    val pal = AvatarPalette.of(paletteIndex)
    // Only a Letter avatar with soft set uses the flat soft background and dark ink. Every other
    // case gets a gradient with white text.
    val isSoft = (avatar as? Avatar.Letter)?.soft == true
    val symbolIndex = (avatar as? Avatar.Symbol)?.index
    val text = avatarMonogram(name)
    val textColor = if (isSoft) pal.ink else Color.White
    val density = LocalDensity.current

    // The font size is 42% of the avatar diameter. For example, 40.dp gives 16.8.dp, which is
    // 50.4px at density 3.
    val fontPx = with(density) { Dp(0.42f * size.value).toPx() }
    val fontSp = with(density) { fontPx.toSp() }
    val measurer = rememberTextMeasurer()
    // The layout is re-measured only when the text, size or colour changes, not on every
    // recomposition.
    val layout = remember(text, fontSp, textColor) {
        measurer.measure(
            AnnotatedString(text),
            TextStyle(color = textColor, fontSize = fontSp, fontWeight = FontWeight.Medium),
        )
    }
    // 字标实际墨迹边界（像素），用于视觉居中
    val ink = remember(text, fontPx) { inkBoundsOf(text, fontPx) }

    // Clipping to a circle keeps the square Canvas from painting outside the round shape.
    Box(modifier.size(size).clip(CircleShape), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Using the smaller side means every radius and offset below scales with the visible
            // circle. Everything is drawn at fixed fractions of s.
            val s = this.size.minDimension
            val c = Offset(s / 2f, s / 2f)
            if (isSoft) {
                drawCircle(color = pal.soft, radius = s / 2f, center = c)
            } else {
                // The gradient runs diagonally from (0.12s, 0) to (0.88s, s), so the top colour
                // sits toward the upper left.
                drawCircle(
                    brush = Brush.linearGradient(
                        listOf(pal.top, pal.bottom),
                        start = Offset(s * 0.12f, 0f),
                        end = Offset(s * 0.88f, s),
                    ),
                    radius = s / 2f,
                    center = c,
                )
                // 深底一道极淡白描边，头像叠在深色背景上不糊边
                if (ring) {
                    // With s = 120, the radius is 56.64 and the stroke is 1.32, so the ring's
                    // outer edge (about 57.3) stays just inside the 60 radius.
                    drawCircle(
                        color = Color.White.copy(alpha = 0.20f),
                        radius = s * 0.472f,
                        style = Stroke(s * 0.011f),
                    )
                }
            }
            // Soft avatars get a tinted ring drawn from the palette's top colour instead of the
            // white one.
            if (ring && isSoft) drawCircle(
                color = pal.top.copy(alpha = 0.42f),
                radius = s * 0.474f,
                style = Stroke(s * 0.013f),
            )
            // A symbol replaces the monogram completely; the text is not drawn.
            if (symbolIndex != null) {
                AvatarSymbols.draw(this, symbolIndex, s)
            } else {
                // 有墨迹边界时按墨迹中心对齐画布中心；墨迹为空时退回按行盒居中
                val textX = if (ink.isEmpty) (s - layout.size.width) / 2f
                else s / 2f - (ink.left + ink.right) / 2f
                // Ink bounds are relative to the baseline, so top is negative. With s = 100, top =
                // -30 and bottom = 0, the baseline lands at 65 and the glyphs span 35..65.
                val textY = if (ink.isEmpty) (s - layout.size.height) / 2f + layout.firstBaseline
                else s / 2f - (ink.top + ink.bottom) / 2f
                // topLeft = 基线放置点 − firstBaseline
                drawText(layout, topLeft = Offset(textX, textY - layout.firstBaseline))
            }
        }
    }
}

/** 字标墨迹边界（像素，相对基线原点）：用默认无衬线字、给定字号量出 [text] 的包围盒。 */
private fun inkBoundsOf(text: String, sizePx: Float): Rect {
    // Ink bounds are measured with the platform default typeface at normal weight, which is
    // separate from the Compose text style used for drawing.
    val probe = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = sizePx; typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }
    val r = Rect()
    // getTextBounds fills r with the glyph box around a baseline origin. Empty text leaves it
    // empty, which triggers the line-box fallback.
    probe.getTextBounds(text, 0, text.length, r)
    return r
}

/** 头像编辑角标：白底圆形里画一个品牌色的小相机。 */
@Composable
fun AvatarEditBadge(size: Dp = 18.dp, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.size(size).clip(CircleShape).background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        // All camera geometry is expressed in fractions of s, so the badge scales with the size
        // parameter.
        Canvas(Modifier.fillMaxSize()) {
            val s = this.size.minDimension
            val border = SdColor.line
            val half = s / 2f
            // Insetting the radius by half the 1.dp stroke keeps the border entirely inside the
            // circular clip.
            drawCircle(
                color = border,
                radius = half - 0.5.dp.toPx(),
                style = Stroke(1.dp.toPx()),
            )
            val brand = SdColor.brand
            // The body spans 0.25s..0.75s horizontally and 0.36s..0.74s vertically. For s = 54px,
            // that is a 27 × 20.52px rectangle.
            val bodyWidth = 0.5f * s
            val bodyHeight = s * 0.38f
            val bodyTop = s * 0.36f
            // 机身
            val bodyCorner = bodyHeight * 0.28f
            drawRoundRect(
                color = brand,
                topLeft = Offset((s - bodyWidth) / 2f, bodyTop),
                size = Size(bodyWidth, bodyHeight),
                cornerRadius = CornerRadius(bodyCorner, bodyCorner),
            )
            // 顶部取景凸起
            val bumpCorner = s * 0.035f
            // The bump covers 0.41s..0.59s horizontally, so it is centred, and 0.28s..0.40s
            // vertically. It overlaps the body's top edge by 0.04s so the two shapes join.
            drawRoundRect(
                color = brand,
                topLeft = Offset(0.41f * s, 0.28f * s),
                size = Size(0.18f * s, 0.12f * s),
                cornerRadius = CornerRadius(bumpCorner, bumpCorner),
            )
            // 镜头
            drawCircle(
                color = Color.White,
                radius = bodyHeight * 0.29f,
                center = Offset(half, bodyTop + bodyHeight / 2f),
            )
        }
    }
}
