/*
 * Pairs two strings into one immutable value with content-based equality and copy.
 */
package cn.brilarel.sd.ui.screens

data class Style(val name: String, val suffix: String)
