package cn.brilarel.sd.data

/** 创作结果 */
data class CreateResult(
    val type: String,
    val url: String?,
    val text: String?
)
