/*
 * How a product is priced: a one-off standard price, a yearly subscription, or a quote on request.
 */
package cn.brilarel.sd.data

enum class PriceMode {
    STANDARD, SUBSCRIPTION, QUOTE;

    companion object {
        /** The catalog's priceMode string; anything unknown is treated as a quote. */
        fun of(s: String): PriceMode = when (s.lowercase()) {
            "standard" -> STANDARD
            "subscription" -> SUBSCRIPTION
            else -> QUOTE
        }
    }
}
