/*
 * Combines font sizes from SdType with line height, weight and letter spacing into ready
 * TextStyles. Every style goes through style, which leaves color unset. Only price, priceDisplay,
 * balance and metric turn on tabular figures.
 */
package cn.brilarel.sd.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * 文字样式 token：字号 / 行高 / 字重 / 字距；颜色由调用端叠加。
 * tabular 数字经 fontFeatureSettings 的 `tnum` 开启。
 */
object SdText {
    /**
     * tracking is read as sp, so -0.2f draws letters 0.2sp closer together. When tabular is true
     * the OpenType tnum feature is set; otherwise null keeps the font's default figures.
     */
    private fun style(
        size: TextUnit,
        lineHeight: TextUnit,
        weight: FontWeight,
        tracking: Float,
        tabular: Boolean = false,
    ) = TextStyle(
        // 颜色由调用端叠加。
        fontSize = size,
        fontWeight = weight,
        letterSpacing = tracking.sp,
        fontFeatureSettings = if (tabular) "tnum" else null,
        lineHeight = lineHeight,
    )

    val pageTitle = style(SdType.pageTitle, 27.sp, FontWeight.SemiBold, -0.2f)
    val sectionTitle = style(SdType.sectionTitle, 21.sp, FontWeight.SemiBold, -0.1f)
    val rowTitle = style(SdType.rowTitle, 21.sp, FontWeight.Medium, -0.05f)
    val rowSub = style(SdType.rowSub, 19.sp, FontWeight.Normal, 0f)
    val body = style(SdType.body, 22.sp, FontWeight.Normal, 0f)
    val caption = style(SdType.caption, 18.sp, FontWeight.Normal, 0.05f)
    val micro = style(SdType.micro, 16.sp, FontWeight.Normal, 0.1f)

    /** 按钮标签。 */
    val button = style(SdType.btnLabel, 20.sp, FontWeight.SemiBold, 0.3f)
    /**
     * Tabular figures give every digit the same width, so prices in a column stay aligned. The
     * text is 17sp on a 22sp line.
     */
    val price = style(SdType.price, 22.sp, FontWeight.SemiBold, -0.3f, tabular = true)
    /** 价格大陈列。 */
    val priceDisplay = style(SdType.priceDisplay, 34.sp, FontWeight.SemiBold, -0.6f, tabular = true)
    /** 余额。 */
    val balance = style(SdType.balance, 31.sp, FontWeight.Medium, -0.4f, tabular = true)
    /** 数值指标。 */
    val metric = style(SdType.metric, 27.sp, FontWeight.SemiBold, -0.3f, tabular = true)
}
