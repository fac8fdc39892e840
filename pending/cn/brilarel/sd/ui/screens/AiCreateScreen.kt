/*
 * Holds fixed option lists: aspect ratios with numeric width and height parts, named styles each
 * paired with a longer descriptive phrase, sample prompts grouped by mode id ("t2i", "i2i",
 * "copy"), and a mapping from those mode ids to glyph icons.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import cn.brilarel.sd.ui.theme.SdGlyph

// --- Static option data ------------------------------------------------------

private val RATIOS = listOf(
    Ratio("1:1", "方形", 1f, 1f),
    Ratio("3:4", "竖版", 3f, 4f),
    Ratio("16:9", "横版", 16f, 9f),
)

/**
 * Each entry pairs a short style label with a fuller description phrase.
 */
private val STYLES = listOf(
    Style("写实", "写实摄影风格，自然光，高细节"),
    Style("插画", "扁平插画风格，简洁色块，柔和配色"),
    Style("极简", "极简设计，大面积留白，单色背景"),
    Style("胶片", "胶片质感，柔和颗粒，暖色调"),
)

// Sample prompts keyed by mode id.
private val IDEAS = mapOf(
    "t2i" to listOf(
        "浅灰背景上一只白色陶瓷杯，柔和侧光",
        "极简咖啡店招牌，木质质感，暖光",
        "科技感数据可视化海报，深蓝色背景",
        "国风水墨山水，留白，淡青色调",
    ),
    "i2i" to listOf(
        "把主色调改成蓝灰，保持构图不变",
        "换成手绘水彩质感",
        "加一层复古胶片颗粒",
    ),
    "copy" to listOf(
        "给一款白色陶瓷马克杯写三条电商标题",
        "写一段咖啡店开业的朋友圈文案",
        "给智能门锁写五条卖点短句",
    ),
)

/**
 * "t2i", and any unrecognized id, falls through to the image glyph.
 */
private fun modeIcon(id: String): ImageVector = when (id) {
    "i2i" -> SdGlyph.pen
    "copy" -> SdGlyph.fileText
    else -> SdGlyph.image
}
