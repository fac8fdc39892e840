/*
 * Immutable step record whose title, description and duration are all plain strings with no
 * parsing.
 */
package cn.brilarel.sd.data

data class ProfileStep(val title: String, val desc: String, val duration: String)
