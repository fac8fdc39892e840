/*
 * Builds stroked line icons on a shared 24-unit viewport. glyph runs the caller's path commands
 * through raw. If building throws, it returns a plain square outline under the same name instead.
 */
package cn.brilarel.sd.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

private const val STROKE = 1.7f

/** 便捷构造：统一 24 视框 + 描边风格。 */
internal fun glyph(name: String, build: PathBuilder.() -> Unit): ImageVector {
    // runCatching catches any exception from the build lambda. The fallback square runs from 4.5
    // to 19.5, leaving a 4.5-unit margin inside the 24 viewport.
    return runCatching { raw(name, build) }.getOrElse {
        // 构造出错时不抛出，退化为简单方框占位。
        raw(name) { moveTo(4.5f, 4.5f); lineTo(19.5f, 4.5f); lineTo(19.5f, 19.5f); lineTo(4.5f, 19.5f); close() }
    }
}

private fun raw(name: String, build: PathBuilder.() -> Unit): ImageVector {
    // Icons default to 24dp over a 24-unit viewport, so one unit maps to one dp and STROKE draws
    // 1.7dp lines.
    val b = ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    )
    // 统一描边：黑色、线宽 STROKE、圆头圆角。
    b.addPath(
        pathData = PathBuilder().apply(build).nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = STROKE,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
        fillAlpha = 1f,
    )
    return b.build()
}
