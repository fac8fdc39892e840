/*
 * Hands URLs and phone numbers to other apps, and checks or shortens URLs for display.
 * openInBrowser and dialPhone add FLAG_ACTIVITY_NEW_TASK so any Context can start them. If no app
 * can take the intent, they show a short toast instead of throwing. The URL helpers are pure
 * string or URI tests with no shared state.
 */
package cn.brilarel.sd.ui.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import cn.brilarel.sd.data.Api

import java.net.URI

fun openInBrowser(context: Context, url: String) {
    val target = url.trim()
    if (target.isEmpty()) return
    val normalized = if (target.startsWith("http://") || target.startsWith("https://")) target else "https://$target"
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(normalized)).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "没有可用的浏览器", Toast.LENGTH_SHORT).show()
    }
}

fun dialPhone(context: Context, number: String) {
    // Keeps digits, '+' and '-', so "(010) 1234-5678" becomes "0101234-5678"; ACTION_DIAL only
    // opens the dialer.
    val digits = number.filter { it.isDigit() || it == '+' || it == '-' }
    if (digits.isEmpty()) {
        Toast.makeText(context, "暂无可用号码", Toast.LENGTH_SHORT).show()
        return
    }
    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$digits")).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "没有可用的拨号应用", Toast.LENGTH_SHORT).show()
    }
}

fun isAppLoadUrl(url: String?): Boolean =
    url != null && url.startsWith("https://") && url.contains("/appload/")

internal fun isPlatformAccountUrl(url: String?): Boolean {
    if (url == null) return false
    val uri = runCatching { URI(url) }.getOrNull() ?: return false
    if (uri.scheme != "https" && uri.scheme != "http") return false
    val host = uri.host ?: return false
    val apiHost = runCatching { URI(Api.base).host }.getOrNull()
    // If Api.base cannot be parsed, apiHost is null and every URL fails this check.
    if (host != apiHost) return false
    val path = uri.path ?: return false
    // Matches "/account" and "/account/x" but not "/accounts".
    return path == "/account" || path.startsWith("/account/")
}

internal fun platformReturnPath(url: String): String {
    val uri = runCatching { URI(url) }.getOrNull() ?: return "/account"
    // Raw path and query keep their percent-encoding; unparseable or blank input falls back to
    // "/account".
    val path = uri.rawPath?.takeIf { it.isNotBlank() } ?: "/account"
    val query = uri.rawQuery
    return if (query.isNullOrBlank()) path else "$path?$query"
}

fun displayHost(url: String): String = displayUrl(url).substringBefore('/')

fun displayUrl(url: String): String =
    url.trim().removePrefix("https://").removePrefix("http://").trimEnd('/')
