/*
 * Pairs a value and a label with a width w and a height h as floats.
 */
package cn.brilarel.sd.ui.screens

private data class Ratio(val value: String, val label: String, val w: Float, val h: Float)
