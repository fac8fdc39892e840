/*
 * Immutable title and description pair, with value equality and copy from the data class.
 */
package cn.brilarel.sd.data

data class ProfileCapability(val title: String, val desc: String)
