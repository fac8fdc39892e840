/*
 * Corner radius tokens in dp. pill's 999dp is larger than half of any control's height, so its
 * ends are fully round.
 */
package cn.brilarel.sd.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 圆角 token。
 */
object SdRadius {
    val xs = 4.dp
    val btnSm = 4.dp // 小按钮 = xs
    val btn  = 6.dp  // 按钮
    val sm   = 8.dp
    val icon = 6.dp  // 图标底块 = btn
    val md   = 12.dp
    val pill = 999.dp // 胶囊 / 徽章
}
