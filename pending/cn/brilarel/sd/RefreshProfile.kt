/*
 * Delegates profile refreshing to Auth as a suspending background task.
 */
package cn.brilarel.sd

import cn.brilarel.sd.data.Auth

/**
 * 刷新用户资料的后台任务。
 */
internal suspend fun refreshProfileTask() {
    Auth.refreshProfile()
}
