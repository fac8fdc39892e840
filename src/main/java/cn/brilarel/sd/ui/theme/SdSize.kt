/*
 * Fixed dp sizes for tiles, controls, buttons and bars. button, buttonLg and topBar are all 44dp.
 */
package cn.brilarel.sd.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 尺寸 token。
 */
object SdSize {
    // ── 控件区 ──
    val iconTile   = 40.dp  // 图标磁贴
    val iconTileLg = 56.dp  // 大图标磁贴
    /**
     * A 20dp glyph centred in a 40dp iconTile leaves 10dp on each side.
     */
    val iconGlyph  = 20.dp // 图标磁贴内字形
    val rowIcon    = 40.dp  // 行首图标
    val chip       = 30.dp  // 胶囊
    val navIcon    = 22.dp  // 导航图标

    // ── 按钮区 ──
    val buttonLg = 44.dp   // 大按钮
    val buttonMd = 36.dp   // 中按钮
    val buttonSm = 28.dp   // 小按钮
    val button   = 44.dp   // 按钮

    // ── 列表行区 ──
    val row      = 48.dp   // 行高
    val topBar   = 44.dp   // 顶栏高
    val bottomBar = 52.dp  // 底栏高

    // ── hairlines ── 细线宽度。
    val hairline = 0.5.dp
}
