/*
 * Holds the whole catalog and finds lines and products by id through linear scans, returning the
 * first match or null.
 */
package cn.brilarel.sd.data

/** 全量目录：产品线 + 产品 + 统计。 */
data class Catalog(
    val lines: List<CatalogLine>,
    val products: List<CatalogProduct>,
    val productCount: Int,
    val lineCount: Int,
    val cityCount: Int
) {
    fun lineOf(id: String): CatalogLine? = lines.firstOrNull { it.id == id }
    fun productsOf(lineId: String) = products.filter { it.lineId == lineId }
    fun find(id: String) = products.firstOrNull { it.id == id }
}
