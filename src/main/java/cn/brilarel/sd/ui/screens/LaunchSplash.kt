/*
 * Shows an animated launch screen: an emblem assembled in stages on a Canvas, text that fades in,
 * a progress bar and a version label, after which the whole screen fades out and onFinish is
 * called. One coroutine runs four Animatables in a fixed order. Entrance and progress start
 * together, and progress holds at 0.82 until ready turns true or 1.6 s pass. Progress then
 * completes, a flash pulses, a minimum on-screen time of 1.15 s is enforced, and the exit
 * animation plays before onFinish. The UI only reads these animated values, and segment splits the
 * single entrance value into staggered windows for each drawing stage.
 */
package cn.brilarel.sd.ui.screens

import android.app.Activity
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import cn.brilarel.sd.ui.theme.SdColor
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// 启动页背景色
private val SplashBg = Color(0xFF0B0C0E)

/**
 * Leaves timing entirely to its own coroutine: the caller only flips ready and receives onFinish
 * once, after the exit animation reaches 1.
 */
@Composable
fun LaunchSplash(
    ready: Boolean,
    versionName: String,
    onFinish: () -> Unit
) {
    // 两个状态镜像：协程闭包只采样启动瞬间，就绪/回调变化靠它们感知。
    val readyState = rememberUpdatedState(ready)
    // If the composable leaves composition before the sequence ends, the LaunchedEffect is
    // cancelled and onFinish is never called.
    val finishState = rememberUpdatedState(onFinish)

    val enter = remember { Animatable(0f) }        // 包装展开 / 核心汇聚
    val progress = remember { Animatable(0f) }     // 进度条
    val flash = remember { Animatable(0f) }        // 合拢冲击闪光
    // Drives the fade, zoom and upward shift of the whole screen; 0 means fully visible.
    val exit = remember { Animatable(0f) }

    // Keyed on Unit, so it runs once per entry into composition, and changes to ready or onFinish
    // never restart it.
    LaunchedEffect(Unit) {
        // Wall-clock start, used later to enforce the minimum display time.
        val begin = System.currentTimeMillis()
        // Runs as a sibling coroutine so the 760 ms entrance overlaps the 880 ms progress run
        // instead of preceding it.
        launch {
            enter.animateTo(1f, tween(760, easing = FastOutSlowInEasing))
        }
        // Suspends for the full 880 ms, so the ready check below only begins after this, even when
        // ready was already true.
        progress.animateTo(0.82f, tween(880, easing = FastOutSlowInEasing))

        // 等就绪，最多等 1.6s。
        withTimeoutOrNull(1_600) { while (!readyState.value) delay(40) }
        // withTimeoutOrNull returns null instead of throwing, so this step always runs; the worst
        // case before exit is about 880 + 1600 + 200 = 2680 ms.
        progress.animateTo(1f, tween(200, easing = LinearOutSlowInEasing))
        // The 120 + 260 ms flash is launched rather than awaited, so it can still be fading while
        // the exit animation runs.
        launch {
            flash.animateTo(1f, tween(120, easing = LinearOutSlowInEasing))
            flash.animateTo(0f, tween(260, easing = FastOutLinearInEasing))
        }

        // Example: if ready was true from the start, elapsed is about 880 + 200 = 1080 ms, so the
        // delay is about 70 ms; a slow load skips the delay.
        val elapsed = System.currentTimeMillis() - begin
        if (elapsed < 1_150) delay(1_150 - elapsed)
        exit.animateTo(1f, tween(360, easing = FastOutLinearInEasing))
        // Reads the latest callback through the updated state, not the one captured when the
        // effect started.
        finishState.value()
    }

    // Gives the effect access to the hosting window's context.
    val view = LocalView.current
    DisposableEffect(Unit) {
        // If the context is not an Activity, window and controller are null and the status bar is
        // left untouched.
        val window = (view.context as? Activity)?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        // The prior value is saved so onDispose can restore it; when it is null, disposal does
        // nothing.
        val previousLight = controller?.isAppearanceLightStatusBars
        controller?.isAppearanceLightStatusBars = false
        // Restores the status-bar icon setting when the splash leaves composition, whether it
        // finished or was cancelled.
        onDispose { previousLight?.let { controller?.isAppearanceLightStatusBars = it } }
    }

    // Reading enter.value here recomposes the body on every entrance frame. Text alpha reaches 1
    // at entrance 0.84; for example, 0.59 gives (0.59 − 0.34) / 0.5 = 0.5.
    val entranceValue = enter.value
    val loadingValue = progress.value
    // 文字淡入：进场过 0.34 后开始，0.5 内完成。
    val textAlpha = ((entranceValue - 0.34f) / 0.5f).coerceIn(0f, 1f)

    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer {
                // Exit is read inside the layer block, so it updates without recomposition. At
                // exit 0.5 this gives alpha 0.5, scale 1.03 and a 14 dp lift.
                alpha = 1f - exit.value                    // 退场淡出
                val zoom = 1f + exit.value * 0.06f         // 退场极轻放大
                scaleX = zoom
                scaleY = zoom
                translationY = -28.dp.toPx() * exit.value  // 退场上移
            }
            .background(SplashBg),
        contentAlignment = Alignment.Center
    ) {
        // Stacks the emblem, texts and bar as one centred column; the version text is aligned
        // separately to the bottom.
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // 花本身的舞台
            Box(contentAlignment = Alignment.Center) {
                Canvas(Modifier.size(196.dp)) {
                    // One logical unit in pixels. For a square canvas the origin offsets are 0;
                    // for example, 588 px gives unit 5.88.
                    val unit = size.minDimension / 100f
                    val originX = (size.width - 100f * unit) / 2f
                    val originY = (size.height - 100f * unit) / 2f
                    // Grows the emblem from 86% to 100% as entrance goes from 0 to 1.
                    val opening = 0.86f + 0.14f * entranceValue
                    // 100×100 逻辑坐标映射到画布
                    fun map(x: Float, y: Float) = Offset(
                        originX + x * unit,
                        originY + y * unit
                    )
                    // Builds a closed polygon. The list must not be empty, because first() throws
                    // on an empty list.
                    fun petal(points: List<Offset>) = Path().apply {
                        moveTo(points.first().x, points.first().y)
                        points.drop(1).forEach { lineTo(it.x, it.y) }
                        close()
                    }

                    // DrawScope.scale pivots on the canvas centre by default, so the emblem grows
                    // in place.
                    scale(opening) {
                        // 分段进度：盖片先出，两翼随后，再合拢、核心点亮。
                        val lidProgress = segment(entranceValue, 0.00f, 0.16f)
                        // Both wings share the window 0.04 to 0.20. Example: entrance 0.12 gives
                        // (0.12 − 0.04) / 0.16 = 0.5.
                        val leftProgress = segment(entranceValue, 0.04f, 0.20f)
                        val rightProgress = segment(entranceValue, 0.04f, 0.20f)
                        // The easing makes the closing move fast early and settle late; entrance
                        // 0.62 gives a raw value of 0.5 before easing.
                        val shutterAt = segment(entranceValue, 0.32f, 0.92f).let(LinearOutSlowInEasing::transform)
                        // At full closure the lid rises by 7 logical units and shrinks to 96.5%
                        // around its hinge row.
                        val shutterY = shutterAt * 7f
                        val lidLift = 1f - 0.035f * shutterAt
                        val coreAt = segment(entranceValue, 0.46f, 1.00f)
                        // Squaring delays the glow: coreAt 0.5 gives only 0.25.
                        val coreGlow = coreAt * coreAt

                        // 图形的逻辑关键点。
                        val leftTop = 35.3168f
                        val rightTop = 35.3168f
                        val hingeY = 50.860703f
                        val leftTip = 21.5f
                        val rightTip = 78.5f
                        // Used as the vertical pivot in lid(); its value matches the wings' top
                        // edge.
                        val lidHingeY = 35.316803f

                        if (leftProgress > 0f) {
                            // The quadrilateral runs from the outer top tip to the centre hinge,
                            // down the centre line, then back to the outer bottom tip.
                            val leftWing = petal(listOf(map(leftTip, leftTop), map(50f, hingeY), map(50f, 80.227104f), map(leftTip, 64.6832f)))
                            drawPath(
                                leftWing,
                                Brush.linearGradient(
                                    listOf(Color(0xFFFF8C2E), Color(0xFFFF6A00), Color(0xFFE45700)),
                                    start = map(leftTip, leftTop),
                                    end = map(50f, 80.227104f)
                                ),
                                alpha = leftProgress
                            )
                        }
                        // Mirrors the left wing across x = 50 with its own gradient.
                        if (rightProgress > 0f) {
                            drawPath(
                                petal(listOf(map(rightTip, rightTop), map(50f, hingeY), map(50f, 80.227104f), map(rightTip, 64.6832f))),
                                Brush.linearGradient(
                                    listOf(Color(0xFFDA6110), Color(0xFF963A00)),
                                    start = map(rightTip, rightTop),
                                    end = map(50f, 80.227104f)
                                ),
                                alpha = rightProgress
                            )
                        }

                        // 描边：先中线，再两侧。
                        if (leftProgress > 0f) {
                            // The whole stroke block is gated on leftProgress. Because both wings
                            // share one window, rightProgress is always positive whenever it runs.
                            val strokeWidth = 1.15f * unit
                            drawPath(linePath(::map, 50f, hingeY, 50f, 80.227104f), Color(0xFF0B0D10), alpha = leftProgress * .90f, style = Stroke(strokeWidth, cap = StrokeCap.Round))
                            drawPath(linePath(::map, leftTip, leftTop, 50f, hingeY), Color(0xFF0B0D10), alpha = leftProgress * .85f, style = Stroke(strokeWidth, cap = StrokeCap.Round))
                            drawPath(linePath(::map, rightTip, rightTop, 50f, hingeY), Color(0xFF0B0D10), alpha = rightProgress * .85f, style = Stroke(strokeWidth, cap = StrokeCap.Round))
                        }

                        // 中心光晕，随合拢上移。
                        if (coreGlow > .01f) {
                            val innerWidth = 20f * unit
                            val innerHeight = 9.2f * unit
                            // The glow centre rises with the closure: at full closure it moves up
                            // 7 × 0.34 = 2.38 units.
                            val innerTop = hingeY - shutterY * .34f
                            // topLeft at (40, innerTop − 4.6) centres the 20 × 9.2 oval on (50,
                            // innerTop). Size is already in pixels, so it skips map.
                            drawOval(
                                Brush.radialGradient(
                                    listOf(
                                        Color(0xFFFFF3DC).copy(alpha = coreGlow * .9f),
                                        Color(0xFFFFB264).copy(alpha = coreGlow * .42f),
                                        Color(0xFFFF6A00).copy(alpha = 0f)
                                    ),
                                    center = map(50f, innerTop),
                                    radius = 10f * unit
                                ),
                                topLeft = map(40f, innerTop - 4.6f),
                                size = Size(innerWidth, innerHeight)
                            )
                        }

                        // 合拢时两翼上沿的亮带与高光线。
                        if (shutterAt > .01f) {
                            // The band runs from the top edge down 3.2 units, both at the tips
                            // (35.3168 to 38.5168) and at the hinge (50.8607 to 54.0607).
                            val impactBrush = Brush.linearGradient(
                                listOf(Color(0xFF8E3200), Color(0xFF6B2500)),
                                start = map(50f, leftTop),
                                end = map(50f, 38.5168f)
                            )
                            drawPath(petal(listOf(map(leftTip, leftTop), map(50f, hingeY), map(50f, 54.060703f), map(leftTip, 38.5168f))), impactBrush, alpha = shutterAt)
                            drawPath(petal(listOf(map(rightTip, rightTop), map(50f, hingeY), map(50f, 54.060703f), map(rightTip, 38.5168f))), impactBrush, alpha = shutterAt)
                            // The left highlight is drawn stronger (0.55) than the right (0.34).
                            drawPath(linePath(::map, leftTip, leftTop, 50f, hingeY), Color(0xFFFFB273), alpha = shutterAt * .55f, style = Stroke(.85f * unit, cap = StrokeCap.Round))
                            drawPath(linePath(::map, rightTip, rightTop, 50f, hingeY), Color(0xFFFFB273), alpha = shutterAt * .34f, style = Stroke(.85f * unit, cap = StrokeCap.Round))
                        }

                        // 顶部盖片：随合拢绕铰链线收缩并上移。
                        if (lidProgress > 0f) {
                            // Scales a point toward x = 50 and toward the hinge row, then lifts it
                            // by shutterY. At full closure, (21.5, 35.3168) maps to (22.4975,
                            // 28.3168).
                            fun lid(x: Float, y: Float): Offset {
                                val horizontal = 50f + (x - 50f) * lidLift
                                val vertical = lidHingeY - shutterY + (y - lidHingeY) * lidLift
                                return map(horizontal, vertical)
                            }
                            // The lid is a closed quadrilateral: top point, right tip, hinge, left
                            // tip.
                            val lidPath = Path().apply {
                                moveTo(lid(50f, 19.7729f).x, lid(50f, 19.7729f).y)
                                lineTo(lid(rightTip, rightTop).x, lid(rightTip, rightTop).y)
                                lineTo(lid(50f, hingeY).x, lid(50f, hingeY).y)
                                lineTo(lid(leftTip, leftTop).x, lid(leftTip, leftTop).y)
                                close()
                            }
                            drawPath(
                                lidPath,
                                Brush.linearGradient(
                                    listOf(Color(0xFFFFE6C8), Color(0xFFFFBE84), Color(0xFFF09E58)),
                                    start = lid(leftTip, 19.7729f),
                                    end = lid(rightTip, hingeY)
                                ),
                                alpha = lidProgress
                            )
                            // Left open so only the two upper edges get the light stroke.
                            val edgePath = Path().apply {
                                moveTo(lid(leftTip, leftTop).x, lid(leftTip, leftTop).y)
                                lineTo(lid(50f, 19.7729f).x, lid(50f, 19.7729f).y)
                                lineTo(lid(rightTip, rightTop).x, lid(rightTip, rightTop).y)
                            }
                            drawPath(edgePath, Color(0xFFFFEBD6), alpha = lidProgress * .82f, style = Stroke(1.15f * unit, cap = StrokeCap.Round))
                        }
                    }
                }

                // ── 合拢冲击闪光 ──
                if (flash.value > 0f) {
                    // Same 196 dp size as the canvas, and centred in the shared Box, so the radial
                    // flash sits over the emblem; its peak alpha is 0.18.
                    Box(
                        Modifier
                            .size(196.dp)
                            .background(
                                Brush.radialGradient(
                                    listOf(Color.White.copy(alpha = flash.value * 0.18f), Color.Transparent)
                                )
                            )
                    )
                }
            }

            // Gap between the emblem and the first text line.
            Spacer(Modifier.height(34.dp))

            // ── 品牌 ──
            Text(
                text = "Lumenfold",
                modifier = Modifier.graphicsLayer { translationY = (1f - textAlpha) * 10.dp.toPx() },
                color = Color(0xFFF2F3F5).copy(alpha = textAlpha),
                fontSize = 21.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 2.6.sp
            )
            Spacer(Modifier.height(7.dp))
            // Uses the same fade and 10 dp rise as the line above, capped at 0.9 of its alpha.
            Text(
                text = "AI 落地全栈服务商",
                modifier = Modifier.graphicsLayer { translationY = (1f - textAlpha) * 10.dp.toPx() },
                color = Color(0xFF8A8F98).copy(alpha = textAlpha * 0.90f),
                fontSize = 11.sp,
                letterSpacing = 1.2.sp
            )

            Spacer(Modifier.height(38.dp))

            // ── 进度条 ──
            val barWidth = 156.dp
            // The track's fixed width is also used below to position the tip dot.
            Box(
                modifier = Modifier
                    .width(barWidth)
                    .height(2.dp)
                    .background(Color.White.copy(alpha = .10f), RoundedCornerShape(1.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                // The fill width is the progress fraction, clamped to 0 to 1.
                Box(
                    Modifier
                        .fillMaxWidth(loadingValue.coerceIn(0f, 1f))
                        .height(2.dp)
                        .background(SdColor.brand, RoundedCornerShape(1.dp))
                )
                // The dot is hidden near 0 and at completion, but stays visible during the 0.82
                // pause.
                if (loadingValue > .02f && loadingValue < .995f) {
                    // 进度顶端的亮点。
                    Box(
                        Modifier
                            .graphicsLayer {
                                // Centres the 4 dp dot on the fill's edge. At 0.82: 156 × 0.82 − 2
                                // = 125.92 dp.
                                translationX = barWidth.toPx() * loadingValue - 2.dp.toPx()
                            }
                            .width(4.dp)
                            .height(4.dp)
                            .background(Color(0xFFFFD9BA), RoundedCornerShape(2.dp))
                    )
                }
            }
        }

        // ── 版本号 ──
        Text(
            "v$versionName",
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 34.dp),
            color = Color(0xFF4A4F57).copy(alpha = textAlpha),
            fontSize = 10.sp,
            letterSpacing = 0.6.sp
        )
    }
}

/**
 * Maps value linearly so that start gives 0 and end gives 1, clamped outside that range. Example:
 * 0.62 in the window 0.32 to 0.92 gives 0.5. Every caller passes start < end.
 */
private fun segment(value: Float, start: Float, end: Float): Float =
    ((value - start) / (end - start)).coerceIn(0f, 1f)

/**
 * Builds an unclosed two-point path through the given mapper, so the segment shares the canvas
 * coordinate mapping.
 */
private fun linePath(map: (Float, Float) -> Offset, x1: Float, y1: Float, x2: Float, y2: Float): Path = Path().apply {
    moveTo(map(x1, y1).x, map(x1, y1).y)
    lineTo(map(x2, y2).x, map(x2, y2).y)
}
