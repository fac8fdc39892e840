/*
 * Pairs a value and a label with a width w and a height h as floats.
 */
package cn.brilarel.sd.ui.screens

/**
 * The value string is what onRatio reports and what selection is matched on; w and h only shape
 * the tile's thumbnail, and label is the text shown under it.
 */
data class Ratio(val value: String, val label: String, val w: Float, val h: Float)
