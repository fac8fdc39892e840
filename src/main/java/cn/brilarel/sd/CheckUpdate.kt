/*
 * Runs one update check and writes its single outcome into caller-owned Compose state.
 */
package cn.brilarel.sd

import cn.brilarel.sd.data.AppUpdate
import cn.brilarel.sd.data.UpdateInfo

/**
 * 检查更新并把结果写入 State：
 * - 请求失败：toast 错误信息
 * - 有更新：[update] 置为 info
 * - 已是最新：toast 提示当前版本
 */
internal suspend fun checkUpdate(
    toast: (String?) -> Unit,
    update: (UpdateInfo?) -> Unit,
) {
    val result = AppUpdate.check()
    // Error is checked first, so it wins even when info is also present.
    when {
        result.error != null -> toast(result.error)
        result.info != null -> update(result.info)
        else -> toast("已是最新版本 v${AppUpdate.currentVersionName}")
    }
}
