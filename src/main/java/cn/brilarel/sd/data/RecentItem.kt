/*
 * Immutable pair of a url string and a Long at, compared by value.
 */
package cn.brilarel.sd.data

data class RecentItem(val url: String, val at: Long)
