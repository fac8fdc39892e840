package cn.brilarel.sd.data

/** 一项创作模态 */
data class CreateMode(
    val id: String,
    val name: String,
    val credits: Int,
    val cents: Int,
    val needRef: Boolean,
    val hint: String
)
