/*
 * Opens a page inside the app by exchanging its converted path for a ticketed URL before
 * navigating.
 */
package cn.brilarel.sd

import cn.brilarel.sd.data.ApiException
import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.ui.components.platformReturnPath
import kotlinx.coroutines.CancellationException

/**
 * 打开内嵌 Web 页：先换取带 ticket 的链接，成功后压入 Web 页面，失败则 toast 提示。
 */
internal suspend fun openPlatformAccount(
    url: String,
    title: String,
    push: (Screen) -> Unit,
    toast: (String?) -> Unit,
) {
    val siteUrl = platformReturnPath(url)
    // Any failure but a cancellation is caught, but only ApiException messages are shown, and
    // others get a generic retry text.
    runCatching { Auth.webTicketUrl(siteUrl) }
        .onSuccess { push(Screen.Web(it, title)) }
        .onFailure {
            if (it is CancellationException) throw it
            toast((it as? ApiException)?.message ?: "打开失败，请重试")
        }
}
