package cn.brilarel.sd.data

/** 钱包 */
data class Wallet(
    val balanceCents: Long,
    val frozenCents: Long,
    val availableCents: Long,
    val currency: String,
)
