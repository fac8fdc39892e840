/*
 * Holds the color tokens as fixed ARGB values grouped by role: text, backgrounds, lines, brand,
 * gold, dark surfaces and semantic states. Every token is opaque except goldLine. tintOf keeps a
 * color's RGB and replaces its alpha with 0.08, whatever the input's own alpha was, so
 * tintOf(brand) is brand at 8% opacity.
 */
package cn.brilarel.sd.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 颜色 token。[tintOf] 派生 `color @ 8%` 的淡底。
 */
object SdColor {
    // ── 文字 ──
    val ink = Color(0xFF1A1A1A)
    val inkSecondary = Color(0xFF4E5969)
    val inkTertiary = Color(0xFF86909C)
    val inkDisabled = Color(0xFFC9CDD4)
    val inkOnBrand = Color(0xFFFFFFFF)

    // ── 底 ──
    val bg = Color(0xFFF7F8FA)
    val surface = Color(0xFFFFFFFF)
    val fill = Color(0xFFF2F3F5)
    val fillStrong = Color(0xFFEBEDF0)

    // ── 线 ──
    val line = Color(0xFFE5E6EB)
    /**
     * lineSoft has the same value as fill, so a lineSoft divider cannot be seen on a fill
     * background.
     */
    val lineSoft = Color(0xFFF2F3F5)
    val lineStrong = Color(0xFFD8DBE0)
    val line1 = Color(0xFF1B6FD6)
    val line2 = Color(0xFF2E7D8F)
    val line3 = Color(0xFF8A5BD6)
    val line4 = Color(0xFFB4632A)
    val line5 = Color(0xFF2F7A4F)
    val line6 = Color(0xFFA33B5C)
    val line7 = Color(0xFF3C6E9E)
    val line8 = Color(0xFF4B7F6B)
    val line9 = Color(0xFF7A5EA8)

    // ── 品牌 ──
    val brand = Color(0xFFFF6A00)
    val brandPressed = Color(0xFFCC5500)
    val brandDeep = Color(0xFF7A3300)
    val brandDeepSoft = Color(0xFF9E4200)
    val brandSoft = Color(0xFFFFF3E8)
    val brandSoftStrong = Color(0xFFFFE6CC)
    val brandGradTop = Color(0xFFFF7A1F)
    val brandGradMid = Color(0xFFFA6E16)
    val brandGradMid2 = Color(0xFFF66610)
    val brandGradBottom = Color(0xFFF4600B)

    // ── 金 ──
    val gold = Color(0xFFC8A24A)
    val goldHi = Color(0xFFE9CE93)
    val goldDeep = Color(0xFF8A6A2F)
    /**
     * goldLine has the same RGB as gold; only the alpha is lowered.
     */
    val goldLine = Color(0x38C8A24A) // 金描边（低 alpha）
    /** 暖金浅底。 */
    val goldSoft = Color(0xFFFBF5E7)

    // ── 深色 ──
    val ink900 = Color(0xFF0B0B0A)
    val ink800 = Color(0xFF14130F)
    val ink700 = Color(0xFF221F18)
    val onInk = Color(0xFFF4F1EB)   // 深底主字
    val onInkDim = Color(0xFF9C968D) // 深底次字

    // ── 语义 ──
    val success = Color(0xFF00B42A)
    /**
     * The Soft variants are opaque, unlike tintOf output, so the layer underneath never shows
     * through them.
     */
    val successSoft = Color(0xFFE8F8EC)
    val warning = Color(0xFFFA8C16)
    val warningSoft = Color(0xFFFFF4E8)
    val danger = Color(0xFFF53F3F)
    val dangerSoft = Color(0xFFFEECEC)

    /** 同色 8% 透明度的淡底。 */
    fun tintOf(c: Color): Color = Color(red = c.red, green = c.green, blue = c.blue, alpha = .08f)
}
