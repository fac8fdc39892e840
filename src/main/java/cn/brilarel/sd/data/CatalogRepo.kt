/*
 * Keeps the shared catalog and consent version as observable Compose state. It fills them first
 * from a cached JSON file when init runs, then from the network through load. init must come
 * first, since fetch writes the cache only once a context is set. load shows the loading flag and
 * error only when no catalog exists or force is true; otherwise it refreshes quietly and keeps the
 * old catalog on failure.
 */
package cn.brilarel.sd.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlin.io.readText
import kotlin.io.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object CatalogRepo {
    var catalog by mutableStateOf<Catalog?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    // 线索授权文案版本号，随目录一起拉取并缓存。
    var leadConsentVersion by mutableStateOf("")

    private var ctx: Context? = null
    private val cacheFile get() = ctx?.let { File(it.filesDir, "catalog.json") }

    // 先用沙箱里缓存的上一次目录秒开（不阻塞网络），联网成功后再刷新。
    fun init(context: Context) {
        // Only the first call takes effect.
        if (ctx != null) return
        ctx = context.applicationContext
        cacheFile?.takeIf { it.exists() }?.let { f ->
            runCatching {
                val j = JSONObject(f.readText())
                catalog = Parse.catalog(j)
                j.optString("leadConsentVersion").trim().takeIf { it.isNotBlank() }?.let { leadConsentVersion = it }
            }
        }
    }

    suspend fun load(force: Boolean = false) = withContext(Dispatchers.IO) {
        if (loading) return@withContext
        // 已有（含缓存的）目录且非强制——别闪加载态；在后台静默刷新一次，失败就守着缓存。
        if (catalog != null && !force) {
            runCatching { fetch() }
            return@withContext
        }
        loading = true
        error = null
        try {
            fetch()
        } catch (e: Exception) {
            error = e.message ?: "目录加载失败"
        } finally {
            loading = false
        }
    }

    private fun fetch() {
        val j = Api.getJson("/api/v1/catalog")
        catalog = Parse.catalog(j)
        // A blank version keeps the previous value.
        j.optString("leadConsentVersion").trim().takeIf { it.isNotBlank() }?.let { leadConsentVersion = it }
        // Cache write errors are ignored, and nothing is written before init.
        runCatching { cacheFile?.writeText(j.toString()) }
    }
}
