/*
 * Immutable pair of two strings, q and a, compared and copied by value.
 */
package cn.brilarel.sd.data

data class ProfileFaq(val q: String, val a: String)
