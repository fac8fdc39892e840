package cn.brilarel.sd

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph

/**
 * 登录界面里零捕获的 composable lambda，提出来作单例复用。
 */
internal object LoginIcons {

    // 关闭图标，无捕获的 composable
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = SdGlyph.close,
            contentDescription = "关闭",
            tint = SdColor.ink,
        )
    }
}
