/*
 * Keeps the login tokens as strings in the app's private preferences file, apart from the user's
 * other preferences; clear removes them all at logout.
 */
package cn.brilarel.sd.data

import android.content.Context

object SecureStore {
    private const val FILE = "sd_secure"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun get(ctx: Context, key: String): String? = prefs(ctx).getString(key, null)

    fun put(ctx: Context, key: String, value: String) {
        prefs(ctx).edit().putString(key, value).apply()
    }

    fun clear(ctx: Context) {
        prefs(ctx).edit().clear().apply()
    }
}
