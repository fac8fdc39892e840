/*
 * Font sizes in sp, consumed by SdText. overline has no matching SdText style.
 */
package cn.brilarel.sd.ui.theme

import androidx.compose.ui.unit.sp

/**
 * 字号 token。
 */
object SdType {
    /** 页标题。 */
    val pageTitle = 20.sp
    /** 分区标题。 */
    val sectionTitle = 15.sp
    /** 行主文本。字重见 SdText.rowTitle。 */
    val rowTitle = 15.sp
    /** 行副文本。 */
    val rowSub = 13.sp
    /** 正文。 */
    val body = 14.sp
    /** 说明。 */
    val caption = 12.sp
    /** 微。 */
    val micro = 11.sp
    /**
     * The price size is 17sp. SdText.price builds on it, and priceDisplay uses the larger 28sp
     * token.
     */
    val price = 17.sp
    /** 数值指标。 */
    val metric = 22.sp
    /** 余额。 */
    val balance = 26.sp
    /** 分类标记（overline）。 */
    val overline = 10.sp
    /** 按钮标签。 */
    val btnLabel = 14.sp
    /** 价格大陈列。 */
    val priceDisplay = 28.sp
}
