/*
 * Draws one of eighteen white glyphs into a DrawScope, scaling shapes designed on a 100-unit
 * square to the requested pixel size. draw picks the glyph by index. Most shapes come from
 * SVG-like path strings that parsePath tokenizes and scales, while circles and the rounded box use
 * direct DrawScope calls. Every call builds fresh Path and Stroke objects, and nothing is kept
 * between calls.
 */
package cn.brilarel.sd.ui.avatar

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * 18 个白色几何符号，坐标系按 100x100 设计，渲染时等比缩放到目标尺寸。
 */
object AvatarSymbols {

    /**
     * This is the stroke width in design units. It is also the radius of the solid dots in glyphs
     * 8 and 12, so changing it resizes those as well.
     */
    private const val STROKE = 5.4f

    /** 18 个头像各自对应的调色序号 */
    val palette: List<Int> = listOf(1, 5, 3, 4, 0, 2, 7, 6, 8, 1, 4, 5, 2, 3, 0, 6, 7, 8)

    /**
     * 按目标尺寸 [sizePx] 用白色绘制第 [index] 个符号（0-17），其他序号不绘制
     */
    fun draw(scope: DrawScope, index: Int, sizePx: Float) {
        // Design units map to pixels linearly. With sizePx 48, scale is 0.48 and the centre
        // coordinate 50 lands at 24 px.
        val scale = sizePx / 100f
        val white = Color.White
        // The width scales with the glyph, so 5.4 * 0.48 is about 2.6 px. Round caps and joins
        // give the open polylines rounded ends and corners.
        val stroke = Stroke(STROKE * scale, cap = StrokeCap.Round, join = StrokeJoin.Round)

        // Filled glyphs pass no style, so the default fill is used. Stroked glyphs all share the
        // single stroke built above.
        when (index) {
            0 -> { // 四角星（填充）
                val p = parsePath(scale, "M50 30 C52 44 56 48 70 50 C56 52 52 56 50 70 C48 56 44 52 30 50 C44 48 48 44 50 30 Z")
                scope.drawPath(p, white)
            }
            1 -> { // 爱心
                val p = parsePath(scale, "M50 68 C34 57 32 45 39 40 C45 36 50 41 50 44 C50 41 55 36 61 40 C68 45 66 57 50 68 Z")
                scope.drawPath(p, white)
            }
            2 -> { // 月
                val p = parsePath(scale, "M62 32 C40 34 33 42 33 50 C33 58 40 66 62 68 C52 62 47 56 47 50 C47 44 52 38 62 32 Z")
                scope.drawPath(p, white)
            }
            3 -> { // 山（描边）
                val p = parsePath(scale, "M31 62 L43 43 L51 54 L57 47 L69 62")
                scope.drawPath(p, white, style = stroke)
            }
            4 -> { // 闪电
                val p = parsePath(scale, "M54 30 L37 55 L49 55 L46 70 L63 45 L51 45 Z")
                scope.drawPath(p, white)
            }
            5 -> { // 圆环（描边）
                scope.drawCircle(white, 17f * scale, Offset(50f * scale, 50f * scale), style = stroke)
            }
            6 -> { // 菱形（描边）
                val p = parsePath(scale, "M50 31 L69 50 L50 69 L31 50 Z")
                scope.drawPath(p, white, style = stroke)
            }
            7 -> { // 六边形（描边）
                val p = parsePath(scale, "M50 30 L67.3 40 L67.3 60 L50 70 L32.7 60 L32.7 40 Z")
                scope.drawPath(p, white, style = stroke)
            }
            8 -> { // 三个实心点
                // Each dot's radius equals the stroke width, so the dots match the line weight of
                // the stroked glyphs.
                val dots = listOf(50f to 37f, 37.5f to 57f, 62.5f to 57f)
                dots.forEach { (cx, cy) ->
                    scope.drawCircle(white, STROKE * scale, Offset(cx * scale, cy * scale))
                }
            }
            9 -> { // 云
                val p = parsePath(scale, "M35 62 C28 62 26 56 27 52 C28 48 31 45 35 45 C35 36 42 31 50 31 C58 31 64 37 64 44 C69 44 73 48 73 53 C73 58 69 62 63 62 Z")
                scope.drawPath(p, white)
            }
            10 -> { // 叶，另加一条半透明叶脉
                val p = parsePath(scale, "M62 36 C44 38 34 48 35 64 C51 66 62 54 62 36 Z")
                scope.drawPath(p, white)
                val arc = parsePath(scale, "M38 61 C45 54 52 49 60 43")
                // The vein has its own thinner 2.6-unit stroke with round caps. It is drawn after
                // the leaf, at half alpha.
                scope.drawPath(arc, white.copy(alpha = 0.5f), style = Stroke(2.6f * scale, cap = StrokeCap.Round))
            }
            11 -> { // 花：5 个花瓣圆 + 半透明中心圆
                val petals = listOf(50f to 38f, 61.4f to 46.3f, 57f to 59.7f, 43f to 59.7f, 38.6f to 46.3f)
                petals.forEach { (cx, cy) ->
                    scope.drawCircle(white, 7.5f * scale, Offset(cx * scale, cy * scale))
                }
                // The centre circle is drawn last, so it sits on top of the overlapping petals at
                // 45% alpha.
                scope.drawCircle(white.copy(alpha = 0.45f), 4.6f * scale, Offset(50f * scale, 50f * scale))
            }
            12 -> { // 描边大圈 + 中心实心点
                scope.drawCircle(white, 18f * scale, Offset(50f * scale, 50f * scale), style = stroke)
                scope.drawCircle(white, STROKE * scale, Offset(50f * scale, 50f * scale))
            }
            13 -> { // 三角（描边）
                val p = parsePath(scale, "M50 31 L68 62 L32 62 Z")
                scope.drawPath(p, white, style = stroke)
            }
            14 -> { // 圆角方框（描边）
                // The box spans 32 to 68 on both axes and is centred on 50, like the path glyphs.
                scope.drawRoundRect(
                    white,
                    Offset(32f * scale, 32f * scale),
                    Size(36f * scale, 36f * scale),
                    CornerRadius(9f * scale, 9f * scale),
                    style = stroke
                )
            }
            15 -> { // 五角星（填充）
                val p = parsePath(scale, "M50 30 L54.94 43.2 L69.02 43.82 L57.99 52.6 L61.76 66.18 L50 58.4 L38.24 66.18 L42.01 52.6 L30.98 43.82 L45.06 43.2 Z")
                scope.drawPath(p, white)
            }
            16 -> { // 漏斗
                val p = parsePath(scale, "M35 33 L65 33 L52 50 L65 67 L35 67 L48 50 Z")
                scope.drawPath(p, white)
            }
            17 -> { // 阶梯（描边）
                val p = parsePath(scale, "M33 64 L43 64 L43 55 L53 55 L53 46 L63 46 L63 37")
                scope.drawPath(p, white, style = stroke)
            }
            else -> {}
        }
    }

    /**
     * 极简路径解析器：支持 M / L / C / Z 指令。目的是复刻 SVG 的 path `d` 字符串；参数不足时停止解析
     */
    private fun parsePath(scale: Float, spec: String): Path {
        val path = Path()
        // Commas become spaces and each upper-case M, L, C or Z is padded with spaces, so forms
        // like "M50 30" or "67.3,40" split into separate tokens. Blank pieces left by repeated
        // spaces are dropped. Lower-case letters are not split out.
        val tokens = spec
            .replace(",", " ")
            .replace(Regex("([MLCZ])"), " $1 ")
            .split(" ")
            .filter { it.isNotBlank() }
        var i = 0
        while (i < tokens.size) {
            // Implicitly repeated commands are not supported. Extra numbers after a command's
            // arguments reach the else branch and are skipped one token at a time.
            when (tokens[i]) {
                "M" -> {
                    // M needs tokens i+1 and i+2. If either is missing, the path built so far is
                    // returned.
                    if (i + 2 >= tokens.size) return path
                    // Coordinates are scaled as they are read. A non-numeric token makes toFloat
                    // throw NumberFormatException.
                    path.moveTo(tokens[i + 1].toFloat() * scale, tokens[i + 2].toFloat() * scale); i += 3
                }
                "L" -> {
                    if (i + 2 >= tokens.size) return path
                    path.lineTo(tokens[i + 1].toFloat() * scale, tokens[i + 2].toFloat() * scale); i += 3
                }
                "C" -> {
                    // C needs six following tokens, so a shorter tail ends parsing early with the
                    // partial path.
                    if (i + 6 >= tokens.size) return path
                    path.cubicTo(
                        tokens[i + 1].toFloat() * scale, tokens[i + 2].toFloat() * scale,
                        tokens[i + 3].toFloat() * scale, tokens[i + 4].toFloat() * scale,
                        tokens[i + 5].toFloat() * scale, tokens[i + 6].toFloat() * scale
                    )
                    i += 7
                }
                "Z" -> { path.close(); i += 1 }
                else -> i += 1
            }
        }
        // The result is reached when every token is consumed, and it may be empty if the spec has
        // no commands.
        return path
    }
}
