/*
 * Spacing scale in dp. page and section alias lg and xl, so changing those steps moves them too.
 */
package cn.brilarel.sd.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 间距 token：2/4/8/12/16/20/24/32。
 */
object SdSpace {
    val xxs  = 2.dp
    val xs   = 4.dp
    val sm   = 8.dp
    val md   = 12.dp
    val lg   = 16.dp
    val xl   = 20.dp
    val xxl  = 24.dp
    val huge = 32.dp
    /** 页面横向边距（= lg 16）。 */
    val page = lg
    /** 分区间距（= xl 20）。 */
    val section = xl
    /** 行内纵向留白。 */
    val rowY = 13.dp
}
