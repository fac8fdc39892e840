/*
 * JSON → the platform models of PlatformRepo (messages, tickets, recharges, invoices). Like Parse,
 * keys are read with opt accessors and blank optional text becomes null.
 */
package cn.brilarel.sd.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Missing keys take the opt defaults: "" for strings, 0 for numbers and false for booleans. Only
 * the fields read through optText, and issuedAt, can come out null.
 */
object PlatformParse {
    /**
     * Blank text gives null. The isNull check also treats a JSON null as absent, since optString
     * would turn it into non-blank text.
     */
    private fun JSONObject.optText(key: String): String? = optString(key).takeIf { it.isNotBlank() && !isNull(key) }

    /** The objects of a list reply's "items" array; non-object elements are skipped. */
    fun list(o: JSONObject): List<JSONObject> {
        // A reply with no "items" key, or with a value that is not an array, yields an empty list.
        val arr = o.optJSONArray("items") ?: JSONArray()
        // optJSONObject returns null for elements that are not objects, and mapNotNull drops them.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    fun message(o: JSONObject): NotifyMessage = NotifyMessage(
        id = o.optString("id"),
        code = o.optString("code"),
        category = o.optString("category"),
        title = o.optString("title"),
        body = o.optString("body"),
        link = o.optText("link"),
        read = o.optBoolean("read"),
        createdAt = o.optLong("createdAt"),
    )

    /**
     * "support" is used only when the kind key is absent, and an empty string is kept as it is.
     */
    fun ticket(o: JSONObject): Ticket = Ticket(
        ticketNo = o.optString("ticketNo"),
        title = o.optString("title"),
        kind = o.optString("kind", "support"),
        status = o.optString("status"),
        detail = o.optText("detail"),
        assignee = o.optText("assignee"),
        createdAt = o.optLong("createdAt"),
        updatedAt = o.optLong("updatedAt"),
        replies = list(JSONObject().put("items", o.optJSONArray("replies") ?: JSONArray())).map {
            // fromStaff is true for any role other than "user", so a reply with no role counts as
            // the user's own.
            TicketReply(it.optString("content"), it.optLong("createdAt"), it.optString("role", "user") != "user")
        },
    )

    /**
     * Amounts stay in integer cents; formatting them is left to the caller.
     */
    fun recharge(o: JSONObject): Recharge = Recharge(
        rechargeNo = o.optString("rechargeNo"),
        amountCents = o.optLong("amountCents"),
        channel = o.optString("channel"),
        status = o.optString("status"),
        createdAt = o.optLong("createdAt"),
    )

    /**
     * issuedAt is null when the key is missing or holds a JSON null. optLong would give 0 there,
     * which looks like a real timestamp.
     */
    fun invoice(o: JSONObject): Invoice = Invoice(
        invoiceNo = o.optString("invoiceNo"),
        title = o.optString("title"),
        taxNo = o.optText("taxNo"),
        kind = o.optString("kind"),
        amountCents = o.optLong("amountCents"),
        email = o.optText("email"),
        status = o.optString("status"),
        rejectReason = o.optText("rejectReason"),
        createdAt = o.optLong("createdAt"),
        issuedAt = if (o.has("issuedAt") && !o.isNull("issuedAt")) o.optLong("issuedAt") else null,
    )
}
