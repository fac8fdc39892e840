/*
 * Converts org.json objects into the package's data classes, with one function per type. Keys are
 * read with opt accessors, so a missing key falls back to a default instead of throwing, and
 * optional text becomes null when it is blank. catalog hands each product's nested "profile"
 * object to productProfile. The object holds no state, so its functions can be called in any
 * order.
 */
package cn.brilarel.sd.data

import org.json.JSONArray
import org.json.JSONObject

/** JSON → 数据类。字段缺省做容错。 */
object Parse {

    /**
     * Each nested object and the tenants array is replaced by an empty one when absent, so the
     * constructors below still run and apply their own defaults. For example, a body with no
     * "wallet" gives zero amounts in CNY.
     */
    fun profile(o: JSONObject): Profile {
        val tenants = o.optJSONArray("tenants") ?: JSONArray()
        val member = o.optJSONObject("member") ?: JSONObject()
        val wallet = o.optJSONObject("wallet") ?: JSONObject()
        val rn = o.optJSONObject("realname") ?: JSONObject()
        // nextLevel stays null when member has no "nextLevel", so nextLevelName becomes null
        // through the safe calls. pointsToNext is read from member itself, not from nextLevel.
        val nextLevel = member.optJSONObject("nextLevel")
        return Profile(
            sub = o.optString("sub"),
            name = o.optString("name").takeIf { it.isNotBlank() },
            phone = o.optString("phone").takeIf { it.isNotBlank() },
            email = o.optString("email").takeIf { it.isNotBlank() },
            tenants = (0 until tenants.length()).map { i ->
                val t = tenants.getJSONObject(i)
                // Tenant elements are read with getJSONObject, which throws JSONException for a
                // non-object element, so one malformed tenant fails the whole profile. A missing
                // id, name or role becomes an empty string.
                TenantRef(t.optString("id"), t.optString("name"), t.optString("role"))
            },
            member = Member(
                code = member.optString("code", "basic"),
                name = member.optString("name", "基础会员"),
                discountBp = member.optInt("discountBp", 10000),
                points = member.optInt("points", 0),
                lifetimePoints = member.optInt("lifetimePoints", 0),
                nextLevelName = nextLevel?.optString("name")?.takeIf { it.isNotBlank() },
                pointsToNext = member.optInt("pointsToNext", 0),
            ),
            wallet = Wallet(
                balanceCents = wallet.optLong("balanceCents"),
                frozenCents = wallet.optLong("frozenCents"),
                availableCents = wallet.optLong("availableCents"),
                currency = wallet.optString("currency", "CNY"),
            ),
            realname = Realname(
                status = rn.optString("status", "none"),
                kind = rn.optString("kind").takeIf { it.isNotBlank() },
                name = rn.optString("name").takeIf { it.isNotBlank() },
                idNoMasked = rn.optString("idNoMasked").takeIf { it.isNotBlank() },
                rejectReason = rn.optString("rejectReason").takeIf { it.isNotBlank() },
                creditCode = rn.optString("creditCode").takeIf { it.isNotBlank() },
                legalName = rn.optString("legalName").takeIf { it.isNotBlank() },
            ),
            orderCount = o.optInt("orderCount", 0),
        )
    }

    /**
     * Missing numbers read as 0 and missing strings as empty, so a LedgerItem is always built,
     * even from an empty object.
     */
    fun ledgerItem(o: JSONObject): LedgerItem = LedgerItem(
        id = o.optLong("id"),
        title = o.optString("title"),
        direction = o.optString("direction"),
        amountCents = o.optLong("amountCents"),
        balanceAfter = o.optLong("balanceAfter"),
        kind = o.optString("kind"),
        createdAt = o.optLong("createdAt"),
    )

    /**
     * channel and productId are the only nullable fields: a missing or blank value becomes null,
     * while the other missing strings stay empty.
     */
    fun order(o: JSONObject): Order = Order(
        orderNo = o.optString("orderNo"),
        productName = o.optString("productName"),
        amountCents = o.optLong("amountCents"),
        status = o.optString("status"),
        channel = o.optString("channel").takeIf { it.isNotBlank() },
        bizLine = o.optString("bizLine"),
        createdAt = o.optLong("createdAt"),
        productId = o.optString("productId").takeIf { it.isNotBlank() },
    )

    private fun optArr(o: JSONObject, key: String): JSONArray = o.optJSONArray(key) ?: JSONArray()
    /**
     * Keeps only the non-blank strings of an array, so ["a", "", "b"] gives ["a", "b"], and a
     * missing key gives an empty list.
     */
    private fun optStrs(o: JSONObject, key: String): List<String> =
        (0 until optArr(o, key).length()).mapNotNull { optArr(o, key).optString(it).takeIf { s -> s.isNotBlank() } }

    /**
     * Each object list maps every index, turns a non-object element into an empty JSONObject, and
     * then drops entries whose key field is blank. For example, outcomes [{"value":"9"}, 5] yields
     * only ProfileOutcome("9", ""), because 5 becomes an empty object and fails the value check.
     */
    fun productProfile(o: JSONObject): ProductProfile = ProductProfile(
        positioning = o.optString("positioning"),
        audience = optStrs(o, "audience"),
        outcomes = (0 until optArr(o, "outcomes").length()).map {
            val x = optArr(o, "outcomes").optJSONObject(it) ?: JSONObject()
            ProfileOutcome(x.optString("value"), x.optString("label"))
        }.filter { it.value.isNotBlank() },
        scenes = (0 until optArr(o, "scenes").length()).map {
            val x = optArr(o, "scenes").optJSONObject(it) ?: JSONObject()
            ProfileScene(x.optString("title"), x.optString("desc"))
        }.filter { it.title.isNotBlank() },
        capabilities = (0 until optArr(o, "capabilities").length()).map {
            val x = optArr(o, "capabilities").optJSONObject(it) ?: JSONObject()
            ProfileCapability(x.optString("title"), x.optString("desc"))
        }.filter { it.title.isNotBlank() },
        deliverables = optStrs(o, "deliverables"),
        process = (0 until optArr(o, "process").length()).map {
            val x = optArr(o, "process").optJSONObject(it) ?: JSONObject()
            ProfileStep(x.optString("title"), x.optString("desc"), x.optString("duration"))
        }.filter { it.title.isNotBlank() },
        guarantee = optStrs(o, "guarantee"),
        specs = (0 until optArr(o, "specs").length()).map {
            val x = optArr(o, "specs").optJSONObject(it) ?: JSONObject()
            ProfileSpec(x.optString("k"), x.optString("v"))
        }.filter { it.k.isNotBlank() },
        faq = (0 until optArr(o, "faq").length()).map {
            val x = optArr(o, "faq").optJSONObject(it) ?: JSONObject()
            ProfileFaq(x.optString("q"), x.optString("a"))
        }.filter { it.q.isNotBlank() },
    )

    /**
     * Lines and products are read with getJSONObject, so a non-object element throws here, unlike
     * the tolerant handling in productProfile.
     */
    fun catalog(o: JSONObject): Catalog {
        val linesArr = o.optJSONArray("lines") ?: JSONArray()
        val prodsArr = o.optJSONArray("products") ?: JSONArray()
        // Values in stats win when present. Otherwise productCount and lineCount fall back to the
        // parsed array sizes, so 3 products and no stats gives productCount 3, while cityCount
        // falls back to 16.
        val stats = o.optJSONObject("stats") ?: JSONObject()
        return Catalog(
            lines = (0 until linesArr.length()).map {
                val l = linesArr.getJSONObject(it)
                CatalogLine(
                    id = l.optString("id"),
                    name = l.optString("name"),
                    desc = l.optString("desc"),
                    accent = l.optString("accent", "#1B6FD6"),
                )
            },
            products = (0 until prodsArr.length()).map {
                val p = prodsArr.getJSONObject(it)
                val hlArr = p.optJSONArray("highlights") ?: JSONArray()
                // priceFrom is null when the key is missing or JSON null, and profile is null when
                // there is no "profile" object. priceMode defaults to "quote".
                CatalogProduct(
                    id = p.optString("id"),
                    name = p.optString("name"),
                    host = p.optString("host"),
                    lineId = p.optString("lineId"),
                    priceMode = p.optString("priceMode", "quote"),
                    priceLabel = p.optString("priceLabel"),
                    summary = p.optString("summary"),
                    highlights = (0 until hlArr.length()).map { h -> hlArr.getString(h) },
                    priceFrom = if (p.isNull("priceFrom")) null else p.optDouble("priceFrom"),
                    siteUrl = p.optString("siteUrl"),
                    appUrl = p.optString("appUrl"),
                    appReady = p.optBoolean("appReady", false),
                    profile = p.optJSONObject("profile")?.let { productProfile(it) },
                )
            },
            productCount = stats.optInt("productCount", prodsArr.length()),
            lineCount = stats.optInt("lineCount", linesArr.length()),
            cityCount = stats.optInt("cityCount", 16),
        )
    }
}
