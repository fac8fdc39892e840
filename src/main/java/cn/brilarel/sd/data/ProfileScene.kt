/*
 * Immutable title and description pair, the same shape as ProfileCapability but a distinct type.
 */
package cn.brilarel.sd.data

data class ProfileScene(val title: String, val desc: String)
