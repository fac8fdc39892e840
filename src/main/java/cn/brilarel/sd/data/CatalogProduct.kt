/*
 * Describes one catalog product and derives its entry link and price label from the stored price
 * mode and starting price.
 */
package cn.brilarel.sd.data

/** 目录里的一件产品。 */
data class CatalogProduct(
    val id: String,
    val name: String,
    val host: String,
    val lineId: String,
    val priceMode: String,
    val priceLabel: String,
    val summary: String,
    val highlights: List<String>,
    val priceFrom: Double?,
    val siteUrl: String,
    val appUrl: String,
    val appReady: Boolean,
    /** 产品详卡，没有为 null。 */
    val profile: ProductProfile? = null
) {
    /** App 就绪走 appUrl，否则用官网 siteUrl。 */
    val entryUrl: String get() = if (appReady) appUrl else siteUrl
    val mode: PriceMode get() = PriceMode.of(priceMode)

    /** 按计价模式给出价格文案。 */
    val priceText: String get() = when (mode) {
        PriceMode.STANDARD -> "¥${priceFrom.trimNumber()} 起"
        // A missing price counts as 0, and the fraction is dropped before grouping, so 1299.9 is
        // shown as the grouped form of 1299.
        PriceMode.SUBSCRIPTION -> "¥${Money.group((priceFrom ?: 0.0).toLong())}/年"
        PriceMode.QUOTE -> "获取报价"
    }

    private fun Double?.trimNumber(): String {
        val value = this ?: return "-"
        // Whole values print without decimals: 99.0 gives "99" while 99.5 stays "99.5", and null
        // gives "-".
        return if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
    }
}
