/*
 * Keeps favorites, recently viewed ids, the TTS voice and the barge-in flag as Compose state, and
 * mirrors them to a private SharedPreferences file. init must run before changes are saved: until
 * then sp is null, so setters only update memory. Favorites and recent ids are stored as
 * comma-joined strings and parsed back with split.
 */
package cn.brilarel.sd.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 用户本地偏好与收藏。init 时读入内存，
 * mutableStateOf 驱动界面的收藏/最近区实时更新；持久化走 SharedPreferences。
 */
object UserPrefs {
    private const val FILE = "sd_user_prefs"
    private const val K_FAV = "favorites"
    private const val K_RECENT = "recent"
    private const val K_VOICE = "voice"
    private const val K_BARGE = "barge_in"
    private val LEGACY_VOICE = mapOf("female" to "warm_girl", "male" to "gentle_youth")
    private const val RECENT_MAX = 8

    private var sp: SharedPreferences? = null

    /** 已收藏卡片 id 集合。 */
    var favorites: Set<String> by mutableStateOf(emptySet()); private set

    /** 最近查看 id（最新在前，去重，上限 RECENT_MAX）。 */
    var recent: List<String> by mutableStateOf(emptyList()); private set

    /** TTS 音色 key。旧版 female/male 自动迁移。 */
    var voice: String by mutableStateOf(DEFAULT_VOICE); private set

    /** 播报说话时允许说话打断。默认开启。 */
    var bargeIn: Boolean by mutableStateOf(true); private set

    fun init(context: Context) {
        // Repeat calls return early, so the first context wins and stored values are never
        // reloaded.
        if (sp != null) return
        val p = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        sp = p
        favorites = split(p.getString(K_FAV, null)).toSet()
        recent = split(p.getString(K_RECENT, null))
        // 兼容旧版抽象别名：female→warm_girl、male→gentle_youth
        val stored = p.getString(K_VOICE, null)
        val migrated = LEGACY_VOICE[stored] ?: stored
        // A missing or unknown stored key falls back to DEFAULT_VOICE, so voice always ends up as
        // a VOICE_OPTIONS key.
        voice = VOICE_OPTIONS.firstOrNull { it.key == migrated }?.key ?: DEFAULT_VOICE
        bargeIn = p.getBoolean(K_BARGE, true)
    }

    /** 播报说话时允许说话打断。 */
    fun setBargeInEnabled(on: Boolean) {
        if (bargeIn == on) return
        bargeIn = on
        sp?.edit()?.putBoolean(K_BARGE, on)?.apply()
    }

    /** 选择 TTS 音色。 */
    fun selectVoice(key: String) {
        if (voice == key) return
        // Unknown keys are ignored, which keeps voice within VOICE_OPTIONS.
        if (VOICE_OPTIONS.none { it.key == key }) return
        voice = key
        sp?.edit()?.putString(K_VOICE, key)?.apply()
    }

    /**
     * Falls back to the default voice's label if no option matches voice.
     */
    val voiceLabel: String get() = VOICE_OPTIONS.firstOrNull { it.key == voice }?.label ?: "温暖少女"
    val voiceDesc: String get() = VOICE_OPTIONS.firstOrNull { it.key == voice }?.desc ?: ""

    fun isFavorite(id: String): Boolean = id in favorites

    /** 切换收藏，返回切换后的收藏状态。 */
    fun toggleFavorite(id: String): Boolean {
        val next = if (id in favorites) favorites - id else favorites + id
        favorites = next
        sp?.edit()?.putString(K_FAV, next.joinToString(","))?.apply()
        return id in next
    }

    /** 记录最近查看（去重置顶，截断到 RECENT_MAX）。 */
    fun markViewed(id: String) {
        if (id.isBlank()) return
        // For example, recent [a,b,c] with id b gives [b,a,c], and adding a ninth distinct id
        // drops the oldest one.
        val next = (listOf(id) + recent.filter { it != id }).take(RECENT_MAX)
        // Viewing the id that is already first gives an equal list, so nothing is written.
        if (next == recent) return
        recent = next
        sp?.edit()?.putString(K_RECENT, next.joinToString(","))?.apply()
    }

    /** 清空最近浏览。 */
    fun clearRecent() {
        if (recent.isEmpty()) return
        recent = emptyList()
        sp?.edit()?.remove(K_RECENT)?.apply()
    }

    /**
     * Trims each entry and drops empty ones, and a null stored value gives an empty list.
     */
    private fun split(raw: String?): List<String> =
        raw?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
}
