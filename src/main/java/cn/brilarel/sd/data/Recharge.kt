/*
 * A balance recharge order; status is "pending" until the payment is confirmed, then "paid".
 */
package cn.brilarel.sd.data

data class Recharge(
    val rechargeNo: String,
    val amountCents: Long,
    val channel: String,
    val status: String,
    val createdAt: Long,
)
