/*
 * Runs one update check and writes its single outcome into caller-owned Compose state.
 */
package cn.brilarel.sd

import androidx.compose.runtime.MutableState
import cn.brilarel.sd.data.AppUpdate
import cn.brilarel.sd.data.UpdateInfo

/**
 * 检查更新并把结果写入 State：
 * - 请求失败：toast 错误信息
 * - 有更新：[update] 置为 info
 * - 已是最新：toast 提示当前版本
 */
internal suspend fun checkUpdate(
    toast: MutableState<String?>,
    update: MutableState<UpdateInfo?>,
) {
    val result = AppUpdate.check()
    // Error is checked first, so it wins even when info is also present.
    when {
        result.error != null -> toast.value = result.error
        result.info != null -> update.value = result.info
        else -> toast.value = "已是最新版本 v${AppUpdate.currentVersionName}"
    }
}
