/*
 * Lets the user view and change their avatar, and writes each choice through AvatarStore: letter
 * avatars in a solid or soft style with a chosen colour, 18 symbol avatars, a gallery photo, or a
 * reset to the default. The photo path runs from the picker's uri through loadPickedImage in a
 * coroutine into pendingBitmap. A non-null pendingBitmap shows CropOverlay on top of the list.
 * There the user pans and zooms, clamp keeps the image covering the square, and cropSquare maps
 * the square back to source pixels. saveAvatar clears pendingBitmap once the file is written, so
 * the overlay stays up until saving finishes.
 */
package cn.brilarel.sd.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.data.Avatar
import cn.brilarel.sd.data.AvatarStore
import cn.brilarel.sd.ui.avatar.AvatarPalette
import cn.brilarel.sd.ui.avatar.SdAvatar
import cn.brilarel.sd.ui.avatar.avatarColorIndex
import cn.brilarel.sd.ui.components.SdTopBar
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSize
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdType
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * 个人头像页 —— 查看 / 更换 / 恢复头像。分 4 组：
 *  ① 当前预览（大头像 + 名字）；② 字母头像：实心/浅色 + 字母配色；
 *  ③ 图形头像；④ 自定义：从相册选照片（内置方形裁切 + 缩放）/ 恢复默认。
 *
 * 所选 [Avatar] 经 [AvatarStore] 保存。
 */
@Composable
fun AvatarScreen(
    name: String?,
    sub: String?,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once per composition; every section compares against this value to decide which choice
    // is highlighted and which labels to show.
    val current = AvatarStore.current
    // Non-null means the crop overlay is shown; cancelling or finishing a save sets it back to
    // null.
    val pendingBitmap = remember { mutableStateOf<Bitmap?>(null) }   // 选中待裁切的原图
    val importing = remember { mutableStateOf(false) }

    // 相册选择器：拿到 uri 后解码，交给裁切浮层
    val pickPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // Set before the coroutine starts so the photo row's hint switches to the loading text
        // while decoding runs; the same coroutine clears it when decoding ends.
        importing.value = true
        scope.launch { loadPickedImage(ctx, uri, importing, pendingBitmap) }
    }
    // ImageOnly limits the system picker to images, so the decoded result is always an image and
    // never a video.
    fun pickFromAlbum() = pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))

    // A Box is used so the crop overlay, declared after the Column, is drawn on top of the whole
    // list.
    Box(Modifier.fillMaxSize().background(SdColor.bg)) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            SdTopBar("个人头像", onBack)

            LazyColumn(contentPadding = PaddingValues(bottom = SdSpace.huge)) {
                // ① 当前预览
                item {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(top = SdSpace.xl, bottom = SdSpace.lg),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        SdAvatar(avatar = current, name = name, size = 96.dp, sub = sub)
                        Spacer(Modifier.height(SdSpace.md))
                        Text(
                            name?.takeIf { it.isNotBlank() } ?: "未登录",
                            color = SdColor.ink, fontSize = SdType.rowSub, fontWeight = FontWeight.Medium,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(3.dp))
                        Text(
                            when (current) {
                                // The null and Auto cases share one label, because both mean no
                                // explicit choice has been stored.
                                null, is Avatar.Auto -> "默认头像 · 按账号自动配色"
                                is Avatar.Letter -> "字母头像 · 自定义配色"
                                is Avatar.Symbol -> "图形头像"
                                is Avatar.Photo -> "自定义照片"
                            },
                            color = SdColor.inkTertiary, fontSize = SdType.micro,
                        )
                    }
                }

                // ② 字母头像：实心/浅色切换 + 字母配色
                item {
                    // When the current avatar is not a Letter, the style switch falls back to
                    // solid and no colour swatch is highlighted.
                    val letter = current as? Avatar.Letter
                    val soft = letter?.soft ?: false
                    val selectedColor = letter?.color
                    SectionTitle("字母头像", trailing = {
                        StyleSwitch(soft) { newSoft ->
                            // 未选过配色时沿用按账号推算的颜色
                            AvatarStore.set(Avatar.Letter(selectedColor ?: avatarColorIndex(sub), newSoft))
                        }
                    })
                    // Picking a colour keeps the style that is currently shown, so a colour click
                    // never flips solid or soft.
                    ColorRow(soft, selectedColor, name, sub) { AvatarStore.set(Avatar.Letter(it, soft)) }
                }

                // ③ 图形头像
                item {
                    SectionTitle("图形头像")
                    // The 18 Symbol values are rebuilt on each composition. Highlighting in
                    // AvatarGrid uses ==, so a new Symbol(i) matches the stored one only if
                    // Avatar.Symbol compares by value.
                    val symbols = (0 until 18).map { Avatar.Symbol(it) }
                    AvatarGrid(symbols, current, name, sub, onPick = { AvatarStore.set(it) })
                }

                // ④ 自定义
                item {
                    SectionTitle("自定义")
                    Column(
                        Modifier.padding(horizontal = SdSpace.page)
                            .clip(RoundedCornerShape(SdRadius.sm))
                            .background(SdColor.surface),
                    ) {
                        ActionRow(
                            icon = SdGlyph.palette,
                            title = if (current is Avatar.Photo) "重新上传照片" else "从相册选择照片",
                            hint = if (importing.value) "读取中…" else "建议用正面清晰的半身照，可缩放调整",
                        ) { pickFromAlbum() }
                        // This row is disabled when nothing is stored, because there is then
                        // nothing to reset.
                        ActionRow(
                            icon = SdGlyph.refreshCw,
                            title = "恢复默认头像",
                            hint = "回到按账号自动配色的首字头像",
                            enabled = current != null,
                            showDivider = false,
                        ) { AvatarStore.reset(); (current as? Avatar.Photo)?.let { AvatarStore.deletePhoto(ctx, it.file) } }
                    }
                }
            }
        }

        // 裁切浮层：选中照片后覆盖显示。
        pendingBitmap.value?.let { src ->
            CropOverlay(
                bitmap = src,
                onCancel = { pendingBitmap.value = null },
                onConfirm = { square ->
                    scope.launch { saveAvatar(ctx, square, pendingBitmap) }
                },
            )
        }
    }
}

/** 分组标题（可带右侧控件）。 */
@Composable
private fun SectionTitle(text: String, trailing: (@Composable () -> Unit)? = null) {
    // Giving the title weight 1f pushes any trailing control to the right edge of the row.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = SdSpace.page)
            .padding(top = SdSpace.lg, bottom = SdSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = SdColor.inkSecondary, fontSize = SdType.caption, fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f))
        trailing?.invoke()
    }
}

/** 字母头像样式切换：实心 / 浅色。 */
@Composable
private fun StyleSwitch(soft: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(SdRadius.icon))
            .border(1.dp, SdColor.line, RoundedCornerShape(SdRadius.icon)),
    ) {
        // false maps to solid and true to soft; tapping the already-selected option still calls
        // onChange with the same value.
        for ((value, label) in listOf(false to "实心", true to "浅色")) {
            val selected = soft == value
            Box(
                Modifier.background(if (selected) SdColor.brandSoft else Color.Transparent)
                    .clickable { onChange(value) }
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            ) {
                Text(
                    label,
                    color = if (selected) SdColor.brand else SdColor.inkSecondary,
                    fontSize = SdType.micro,
                    fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                )
            }
        }
    }
}

/** 字母配色条：每种配色一个字母头像，点选即应用。 */
@Composable
private fun ColorRow(soft: Boolean, selected: Int?, name: String?, seed: String?, onPick: (Int) -> Unit) {
    BoxWithConstraints(
        modifier = Modifier.padding(horizontal = SdSpace.page)
            .clip(RoundedCornerShape(SdRadius.sm))
            .background(SdColor.surface)
            .padding(horizontal = SdSpace.sm, vertical = SdSpace.md),
    ) {
        // Every palette entry gets an equal share of the width; for example, a 320dp width with 8
        // entries would give 40dp cells.
        val cell = maxWidth / AvatarPalette.all.size   // 按配色数等分
        // With 40dp cells the avatars are 32dp, leaving 4dp of margin on each side for the
        // selection ring.
        val sz = cell - 8.dp                            // 头像直径（单元格留边）

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            for (i in AvatarPalette.all.indices) {
                val sel = selected == i
                Box(
                    modifier = Modifier.size(cell).clickable { onPick(i) },
                    contentAlignment = Alignment.Center,
                ) {
                    // The ring is 6dp wider than the avatar (38dp around a 32dp avatar in the 40dp
                    // example), so it fits inside the cell without clipping.
                    if (sel) Box(Modifier.size(sz + 6.dp).border(1.5.dp, SdColor.brand, CircleShape))
                    // Each swatch is drawn as Letter(i, soft), so the previews follow the current
                    // solid or soft style.
                    SdAvatar(Avatar.Letter(i, soft), name, size = sz, sub = seed)
                }
            }
        }
    }
}

/** 图形头像网格（5 列等分，末行补空位）。 */
@Composable
private fun AvatarGrid(
    items: List<Avatar>,
    selected: Avatar?,
    name: String?,
    seed: String?,
    onPick: (Avatar) -> Unit,
) {
    val cols = 5
    val gap = SdSpace.sm
    Column(
        modifier = Modifier.padding(horizontal = SdSpace.page)
            .clip(RoundedCornerShape(SdRadius.sm))
            .background(SdColor.surface)
            .padding(horizontal = SdSpace.md, vertical = SdSpace.md),
        verticalArrangement = Arrangement.spacedBy(SdSpace.sm),
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Four gaps are subtracted before dividing by five; for example, a 300dp width with an
            // 8dp gap gives (300 − 32) / 5 = 53.6dp cells.
            val cell = (maxWidth - gap * (cols - 1)) / cols
            val sz = cell - 8.dp
            Column(verticalArrangement = Arrangement.spacedBy(SdSpace.sm)) {
                // Eighteen items chunked by five give rows of 5, 5, 5 and 3, so the last row gets
                // two empty filler boxes.
                for (row in items.chunked(cols)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(gap),
                    ) {
                        for (a in row) {
                            val sel = selected == a
                            Box(
                                modifier = Modifier.size(cell).clickable { onPick(a) },
                                contentAlignment = Alignment.Center,
                            ) {
                                // Here the ring is sized from the cell, not the avatar, so it sits
                                // 1dp inside the cell border.
                                if (sel) Box(Modifier.size(cell - 1.dp).border(1.5.dp, SdColor.brand, CircleShape))
                                SdAvatar(a, name, size = sz, sub = seed)
                            }
                        }
                        repeat(cols - row.size) { Box(Modifier.size(cell)) }   // 补齐末行，保持列宽一致
                    }
                }
            }
        }
    }
}

/** 操作行：图标 + 标题 + 提示 + 右 chevron，可带分割线。 */
@Composable
private fun ActionRow(
    icon: ImageVector,
    title: String,
    hint: String? = null,
    enabled: Boolean = true,
    showDivider: Boolean = true,
    onClick: () -> Unit,
) {
    // With enabled false the click is ignored, and the icon and title switch to the disabled
    // colour below.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = SdSpace.page, vertical = SdSpace.rowY),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp),
            tint = if (enabled) SdColor.brand else SdColor.inkDisabled)
        Spacer(Modifier.width(SdSpace.md))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = if (enabled) SdColor.ink else SdColor.inkDisabled, fontSize = SdType.rowTitle)
            if (hint != null) {
                Spacer(Modifier.height(2.dp))
                Text(hint, color = SdColor.inkTertiary, fontSize = SdType.micro)
            }
        }
        Icon(SdGlyph.chevronRight, contentDescription = null, modifier = Modifier.size(16.dp), tint = SdColor.inkDisabled)
    }
    if (showDivider) {
        // The divider starts after the page padding, the 20dp icon and the spacer, so it lines up
        // with the text column and not the icon.
        Box(Modifier.padding(start = SdSpace.page + 20.dp + SdSpace.md).fillMaxWidth().height(SdSize.hairline).background(SdColor.lineSoft))
    }
}

/**
 * 裁切浮层：圆形预览框内可缩放、拖动图片；拖动限制在边界内。
 * 「使用」把框内区域映射回原图并裁成方形 Bitmap 回传调用方。
 */
@Composable
private fun CropOverlay(bitmap: Bitmap, onCancel: () -> Unit, onConfirm: (Bitmap) -> Unit) {
    val density = LocalDensity.current
    val screenDp = LocalConfiguration.current.screenWidthDp
    // The square is 76% of the screen width, capped at 320dp: a 400dp screen gives 304dp, and a
    // 480dp screen gives 364.8dp, which is capped to 320.
    val boxDp = (screenDp * 0.76f).coerceAtMost(320f).dp    // 裁切框边长（dp）
    val boxPx = with(density) { boxDp.toPx() }
    val minScale = remember(bitmap, boxPx) {
        // Taking the larger ratio makes the shorter side fill the square at user scale 1. For
        // example, a 900px box with a 3000×2000 bitmap gives max(0.3, 0.45) = 0.45, which displays
        // the image at 1350×900.
        maxOf(boxPx / bitmap.width, boxPx / bitmap.height)   // 图片填满方框时的缩放
    }
    // The conversion is remembered per bitmap, so gestures that recompose the overlay do not
    // rebuild the image.
    val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }
    // This is a user factor on top of minScale, kept within 1 to 4 by the gesture handler, so the
    // total pixel scale is minScale * scale.
    var scale by remember { mutableFloatStateOf(1f) }          // 用户倍率
    // The offset in pixels of the image centre from the square's centre, as applied by
    // graphicsLayer.
    var translation by remember { mutableStateOf(Offset.Zero) }

    // An opaque backdrop covers the screen underneath while cropping.
    Box(Modifier.fillMaxSize().background(SdColor.ink900)) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 顶栏：取消 / 调整头像 / 使用
            Row(Modifier.fillMaxWidth().height(48.dp).padding(horizontal = SdSpace.page),
                verticalAlignment = Alignment.CenterVertically) {
                Text("取消", color = SdColor.onInkDim, fontSize = SdType.rowSub,
                    modifier = Modifier.clickable(onClick = onCancel).padding(4.dp))
                Spacer(Modifier.weight(1f))
                Text("调整头像", color = SdColor.onInk, fontSize = SdType.rowTitle)
                Spacer(Modifier.weight(1f))
                Text("使用", color = SdColor.brand, fontSize = SdType.rowSub, fontWeight = FontWeight.Medium,
                    modifier = Modifier.clickable {
                        // The crop uses the same total scale and translation that the preview is
                        // drawn with, so the saved square matches what is visible inside the
                        // circle.
                        onConfirm(cropSquare(bitmap, boxPx, minScale * scale, translation))
                    }.padding(4.dp))
            }

            Spacer(Modifier.height(SdSpace.xxl))

            // 裁切区：圆形预览 + 可变换图片
            Box(Modifier.size(boxDp)) {
                Box(
                    Modifier.fillMaxSize().clip(CircleShape).background(Color.Black)
                        .pointerInput(bitmap) {
                            // Rotation and centroid are ignored. The pan is clamped against the
                            // new scale, so zooming out also pulls an off-edge translation back
                            // inside the allowed range.
                            detectTransformGestures { _, pan, zoom, _ ->
                                val s = (scale * zoom).coerceIn(1f, 4f)
                                scale = s
                                translation = clamp(s, bitmap, boxPx, minScale, translation + pan)
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // ContentScale.Crop already draws the bitmap at minScale to fill the square.
                    // graphicsLayer scales around the centre by default, which matches the
                    // centre-based mapping in cropSquare.
                    Image(
                        bitmap = imageBitmap, contentDescription = null,
                        modifier = Modifier.fillMaxSize().graphicsLayer(
                            scaleX = scale,
                            scaleY = scale,
                            translationX = translation.x,
                            translationY = translation.y,
                        ),
                        contentScale = ContentScale.Crop,
                    )
                }
                // 圆形边框，提示裁切范围
                Box(Modifier.fillMaxSize().border(1.dp, Color.White.copy(alpha = 0.16f), CircleShape))
            }

            Spacer(Modifier.height(SdSpace.xl))
            Text("双指缩放，拖动调整位置", color = SdColor.onInkDim, fontSize = SdType.caption)
        }
    }
}

/** 把平移限制在使图片始终覆盖方框的范围内，不露空白边。 */
private fun clamp(scale: Float, bitmap: Bitmap, boxPx: Float, minScale: Float, t: Offset): Offset {
    // r is the total source-to-screen scale. Each axis may move by half of the amount the scaled
    // image overflows the square.
    val r = scale * minScale
    // With the 3000×2000 example at scale 1, r = 0.45, giving maxX = (1350 − 900) / 2 = 225 and
    // maxY = 0. At scale 2, r = 0.9, giving maxX = 900 and maxY = 450.
    val maxX = maxOf(0f, (bitmap.width * r - boxPx) / 2f)
    val maxY = maxOf(0f, (bitmap.height * r - boxPx) / 2f)
    return Offset(t.x.coerceIn(-maxX, maxX), t.y.coerceIn(-maxY, maxY))
}

/**
 * 按当前缩放/平移把方框内区域映射回原图坐标并裁成方形 Bitmap。
 * 原图像素 (px,py) 落在方框内坐标 O+(px−W/2)·k+t（O=boxPx/2），反解即得方框对应的原图区域。
 */
private fun cropSquare(bitmap: Bitmap, boxPx: Float, k: Float, t: Offset): Bitmap {
    // The square covers boxPx / k source pixels per side, capped at the bitmap's shorter side;
    // with k = 0.9 and a 900px box that is 1000 source pixels.
    val side = minOf(boxPx / k, minOf(bitmap.width, bitmap.height).toFloat())   // 原图里方框覆盖的边长
    // A screen translation divided by k gives source pixels, with the sign reversed because moving
    // the image right reveals content further left. For example, t.x = 200 with k = 0.9 moves the
    // centre from 1500 to about 1277.8.
    val centerX = bitmap.width / 2f - t.x / k
    val centerY = bitmap.height / 2f - t.y / k
    // Continuing the example, x = 1277.8 − 500 = 777.8 and y = 1000 − 500 = 500; both are kept
    // within the range where the square still fits inside the bitmap.
    val x = (centerX - side / 2f).coerceIn(0f, maxOf(0f, bitmap.width - side))
    val y = (centerY - side / 2f).coerceIn(0f, maxOf(0f, bitmap.height - side))
    // Rounding is done once and the size is forced to at least 1, and the offsets are clamped
    // again on integers so x + s and y + s never exceed the bitmap after rounding.
    val s = side.roundToInt().coerceAtLeast(1)
    return Bitmap.createBitmap(
        bitmap,
        x.roundToInt().coerceIn(0, maxOf(0, bitmap.width - s)),
        y.roundToInt().coerceIn(0, maxOf(0, bitmap.height - s)),
        s, s,
    )
}
