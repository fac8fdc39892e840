/*
 * Checks Money's cent formatting and Parse's JSON mapping on literal inputs: grouping and sign,
 * price text by price mode, defaults for absent fields, and failure on a malformed product.
 */
package cn.brilarel.sd.data

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The parse and format rules that the catalog, wallet and order screens rest on. */
class ParseRulesTest {

    @Test
    fun moneyFormatsCentsExactly() {
        // -123456 cents gives -1,234.56: the sign comes first, then the grouped yuan and two cent
        // digits.
        assertEquals("-1,234.56", Money.yuan(-123456))
        assertEquals("0.05", Money.yuan(5))
        assertEquals("¥ 1,000,000.00", Money.display(100_000_000))
        assertEquals("999", Money.group(999))
    }

    @Test
    fun priceModeDecidesThePriceText() {
        // An unknown mode falls back to QUOTE, so such a product shows the quote text instead of a
        // price.
        assertEquals(PriceMode.QUOTE, PriceMode.of("something-new"))
        val c = Parse.catalog(JSONObject("""{"products":[
            {"id":"a","priceMode":"standard","priceFrom":99.0},
            {"id":"b","priceMode":"standard","priceFrom":99.5},
            {"id":"c","priceMode":"subscription","priceFrom":12999.9},
            {"id":"d","priceFrom":null}]}"""))
        // 99.0 prints with no decimals and 99.5 keeps one; the subscription price 12999.9 shows
        // only whole yuan, grouped, with a yearly suffix; a null priceFrom gives the quote text.
        assertEquals(listOf("¥99 起", "¥99.5 起", "¥12,999/年", "获取报价"), c.products.map { it.priceText })
        assertNull(c.products[3].priceFrom)
    }

    @Test
    fun catalogCountsFallBackToTheArraysAndProfilesDropBlankEntries() {
        val c = Parse.catalog(JSONObject("""{"lines":[{"id":"dev","name":"开发"}],"products":[{"id":"p","lineId":"dev",
            "appReady":true,"appUrl":"https://x/appload/p","siteUrl":"https://x",
            "profile":{"outcomes":[{"value":"9","label":"倍"},5,{"label":"no value"}],"audience":["a","","b"]}}]}"""))
        // With no count fields, the product and line counts come from the array sizes, one each,
        // while cityCount still comes out as 16.
        assertEquals(1, c.productCount); assertEquals(1, c.lineCount); assertEquals(16, c.cityCount)
        assertEquals("#1B6FD6", c.lines[0].accent)
        assertEquals("https://x/appload/p", c.products[0].entryUrl)
        // Only the outcome with both a value and a label survives; the bare number and the entry
        // without a value are dropped, as is the blank audience entry.
        assertEquals(listOf(ProfileOutcome("9", "倍")), c.products[0].profile!!.outcomes)
        assertEquals(listOf("a", "b"), c.products[0].profile!!.audience)
    }

    @Test(expected = JSONException::class)
    fun aMalformedProductFailsTheCatalog() {
        // A product that is not an object throws instead of being skipped, so one bad entry fails
        // the whole catalog.
        Parse.catalog(JSONObject("""{"products":[5]}"""))
    }

    @Test
    fun profileDefaultsWhenNestedObjectsAreMissing() {
        val p = Parse.profile(JSONObject("""{"sub":"u1","name":"","tenants":[{"id":"t","name":"T"}]}"""))
        // An empty name becomes null.
        assertNull(p.name)
        assertEquals(TenantRef("t", "T", ""), p.tenants.single())
        assertEquals("CNY", p.wallet.currency); assertEquals(0L, p.wallet.balanceCents)
        assertEquals("未实名", p.realname.label); assertEquals(10000, p.member.discountBp)
    }
}
