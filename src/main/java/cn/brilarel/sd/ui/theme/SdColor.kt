/*
 * Holds the color tokens as fixed ARGB values grouped by role: text, backgrounds, lines, brand,
 * gold, dark surfaces and semantic states. Every token is opaque except GoldLine. tintOf keeps a
 * color's RGB and replaces its alpha with 0.08, whatever the input's own alpha was, so
 * tintOf(Brand) is Brand at 8% opacity.
 */
package cn.brilarel.sd.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 颜色 token。[tintOf] 派生 `color @ 8%` 的淡底。
 */
object SdColor {
    // ── 文字 ──
    val Ink = Color(0xFF1A1A1A)
    val InkSecondary = Color(0xFF4E5969)
    val InkTertiary = Color(0xFF86909C)
    val InkDisabled = Color(0xFFC9CDD4)
    val InkOnBrand = Color(0xFFFFFFFF)

    // ── 底 ──
    val Bg = Color(0xFFF7F8FA)
    val Surface = Color(0xFFFFFFFF)
    val Fill = Color(0xFFF2F3F5)
    val FillStrong = Color(0xFFEBEDF0)

    // ── 线 ──
    val Line = Color(0xFFE5E6EB)
    /**
     * LineSoft has the same value as Fill, so a LineSoft divider cannot be seen on a Fill
     * background.
     */
    val LineSoft = Color(0xFFF2F3F5)
    val LineStrong = Color(0xFFD8DBE0)
    val Line1 = Color(0xFF1B6FD6)
    val Line2 = Color(0xFF2E7D8F)
    val Line3 = Color(0xFF8A5BD6)
    val Line4 = Color(0xFFB4632A)
    val Line5 = Color(0xFF2F7A4F)
    val Line6 = Color(0xFFA33B5C)
    val Line7 = Color(0xFF3C6E9E)
    val Line8 = Color(0xFF4B7F6B)
    val Line9 = Color(0xFF7A5EA8)

    // ── 品牌 ──
    val Brand = Color(0xFFFF6A00)
    val BrandPressed = Color(0xFFCC5500)
    val BrandDeep = Color(0xFF7A3300)
    val BrandDeepSoft = Color(0xFF9E4200)
    val BrandSoft = Color(0xFFFFF3E8)
    val BrandSoftStrong = Color(0xFFFFE6CC)
    val BrandGradTop = Color(0xFFFF7A1F)
    val BrandGradMid = Color(0xFFFA6E16)
    val BrandGradMid2 = Color(0xFFF66610)
    val BrandGradBottom = Color(0xFFF4600B)

    // ── 金 ──
    val Gold = Color(0xFFC8A24A)
    val GoldHi = Color(0xFFE9CE93)
    val GoldDeep = Color(0xFF8A6A2F)
    /**
     * GoldLine has the same RGB as Gold; only the alpha is lowered.
     */
    val GoldLine = Color(0x38C8A24A) // 金描边（低 alpha）
    /** 暖金浅底。 */
    val GoldSoft = Color(0xFFFBF5E7)

    // ── 深色 ──
    val Ink900 = Color(0xFF0B0B0A)
    val Ink800 = Color(0xFF14130F)
    val Ink700 = Color(0xFF221F18)
    val OnInk = Color(0xFFF4F1EB)   // 深底主字
    val OnInkDim = Color(0xFF9C968D) // 深底次字

    // ── 语义 ──
    val Success = Color(0xFF00B42A)
    /**
     * The Soft variants are opaque, unlike tintOf output, so the layer underneath never shows
     * through them.
     */
    val SuccessSoft = Color(0xFFE8F8EC)
    val Warning = Color(0xFFFA8C16)
    val WarningSoft = Color(0xFFFFF4E8)
    val Danger = Color(0xFFF53F3F)
    val DangerSoft = Color(0xFFFEECEC)

    /** 同色 8% 透明度的淡底。 */
    fun tintOf(c: Color): Color = Color(red = c.red, green = c.green, blue = c.blue, alpha = .08f)
}
