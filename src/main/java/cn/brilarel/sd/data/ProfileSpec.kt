/*
 * Immutable string pair k and v; equality compares both fields.
 */
package cn.brilarel.sd.data

data class ProfileSpec(val k: String, val v: String)
