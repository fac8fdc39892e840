/*
 * Holds one update's metadata and derives display text: a MB or KB size label, and changelog
 * bullet points split on newlines or either kind of semicolon.
 */
package cn.brilarel.sd.data

/** 版本更新信息。 */
data class UpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val force: Boolean,
    val url: String,
    val changelog: String,
    val sizeBytes: Long = 0L,
) {
    /** 安装包大小，如 "28.4 MB"；大小未知（≤0）则为空串。 */
    val sizeText: String
        get() {
            if (sizeBytes <= 0L) return ""
            val mb = sizeBytes / 1024.0 / 1024.0
            // For example, 524288 bytes is 0.5 MB, which is below 1, so the label shows "512 KB".
            return if (mb >= 1.0) "%.1f MB".format(mb) else "%.0f KB".format(sizeBytes / 1024.0)
        }

    /** 更新要点：按中/英分号或换行拆成要点行（自动去掉行首·/-）。 */
    val points: List<String>
        get() = changelog.split('\n', '；', ';')
            .map { it.trim().removePrefix("·").removePrefix("-").trim() }
            .filter { it.isNotEmpty() }
}
