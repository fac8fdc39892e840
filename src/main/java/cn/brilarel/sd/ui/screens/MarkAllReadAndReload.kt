/*
 * Asks the repository to mark every message read, then bumps the counter so anything keyed on it
 * reloads.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.runtime.MutableIntState
import cn.brilarel.sd.data.PlatformRepo

// A failed request is ignored; the reload is triggered either way.
internal suspend fun markAllReadAndReload(reloadKey: MutableIntState) {
    runCatching { PlatformRepo.markAllRead() }
    reloadKey.intValue = reloadKey.intValue + 1
}
