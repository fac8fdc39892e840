/*
 * Color helpers for parsing hex text and making tints.
 */
package cn.brilarel.sd.ui.theme

import androidx.compose.ui.graphics.Color

/** 颜色的浅底版本 */
fun tintOf(c: Color): Color = SdColor.tintOf(c)

/** 解析 #RRGGBB / #AARRGGBB 为 Compose Color；非法时回落 fallback */
fun sdColorOf(hex: String, fallback: Color = SdColor.brand): Color {
    val h = hex.trim().removePrefix("#")
    if (h.length != 6 && h.length != 8) return fallback
    return try {
        val v = h.toLong(16)
        // Six digits get opaque alpha ORed in and eight digits keep their own alpha; non-hex text
        // such as zzzzzz throws and yields fallback.
        if (h.length == 6) Color(0xFF000000 or v) else Color(v)
    } catch (_: Throwable) {
        fallback
    }
}
