package cn.brilarel.sd.data

/** 产品线。 */
data class CatalogLine(val id: String, val name: String, val desc: String, val accent: String)
