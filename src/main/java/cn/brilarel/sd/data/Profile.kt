/*
 * Immutable user snapshot; sub is the only identity string that cannot be null.
 */
package cn.brilarel.sd.data

data class Profile(
    val sub: String,
    val name: String?,
    val phone: String?,
    val email: String?,
    val tenants: List<TenantRef>,
    val member: Member,
    val wallet: Wallet,
    val realname: Realname,
    val orderCount: Int,
)
