/*
 * One organisation the user belongs to, with the user's role in it.
 */
package cn.brilarel.sd.data

data class TenantRef(val id: String, val name: String, val role: String)
